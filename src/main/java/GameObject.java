import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level, and the gameplay rules. Positions are 8.8 fixed point; a map
 * record's x and y are pixels. Map objects live in the 400 slots of objects; shots and thrown
 * grenades live in shots.
 */
public final class GameObject {

    public static GameObject[] objects;
    public static GameObject player;
    public static GameObject mainUnit;
    public static GameObject marker;
    public static GameObject target;
    public static GameObject crosshair;
    public static GameObject[] enemies = new GameObject[400];
    public static int enemyCount;
    public static GameObject[] drawables = new GameObject[400];
    public static int drawableCount;
    public static int[][] paths;
    public static GameObject checkpoint;
    public static final int[] maxHealth = {100, 80, 60};
    public static boolean hasTarget;
    public static boolean showTargetLine;
    public static boolean hasCrosshair;
    public static boolean aimLock;
    public static int aimDirection;
    public static int cameraSpeed;
    public static int cameraStyle;
    /** Camera left and top edge relative to the player, looking up, right, down and left. */
    public static final int[] cameraOffsets = {-64, -100, -40, -71, -64, -42, -88, -71};
    public static int letterboxMode;
    public static int flashTimer;
    public static int hitTimer;
    public static GameObject hitSource;
    public static GameObject hitTarget;
    public static boolean godMode;
    static GameObject[] shots = new GameObject[32];
    static GameObject locked;
    static boolean running;
    static boolean frozen;
    static int mapWidth;
    static int mapHeight;
    private static final GameObject[] order = new GameObject[400];

    public int health;
    public int[] pos = new int[2];
    public int type;
    public int subType;
    public int id;
    public boolean enabled = true;
    /** 0x20000000 held still, 0x800000 player keys locked, 2 mirrored drawing. */
    public int flags;
    public int velX;
    public int velY;
    /** Script actors: 1 moves by velocity each update. */
    public int mode;
    public int[] weaponSlots;
    public int[] itemCounts;
    public int direction;
    public boolean visible = true;
    public int[] rect;
    int[] extra;
    int[] area;
    Sprite sprite;
    int anim;
    int animFrame;
    int animTime;
    boolean animDone;
    boolean alerted;
    boolean actor;
    int timer;
    GameObject owner;

    /** A map record: kind (0 typed by extra[0], 1 a prop of type 0), position in pixels, extras. */
    GameObject(int kind, int x, int y, int[] extra) {
        this(kind == 0 ? extra[0] : kind == 1 ? 0 : kind, x, y, 0, 0, 0);
        this.extra = extra;
        health = 1;
        if(type == 1) {
            health = maxHealth[GameCanvas.selectedDifficulty];
            anim = 4;
        } else if(type == 2) {
            health = 20;
            direction = extra[0];
            anim = direction;
            enabled = extra[1] != 0;
        } else if(type == 8) {
            health = 10;
        } else if(type == 0 || type == 4 || type == 6) {
            anim = extra[0];
        }
    }

    /** A script actor: it only moves, never fights. */
    GameObject(int kind, int x, int y, int param) {
        this(kind, x, y, 0, 0, param);
        actor = true;
        health = 1;
    }

    /** An effect or a shot: position in pixels, velocity in 8.8. */
    GameObject(int kind, int x, int y, int vx, int vy, int anim) {
        type = kind;
        pos[0] = x << 8;
        pos[1] = y << 8;
        velX = vx;
        velY = vy;
        this.anim = anim;
        sprite = GameCanvas.getSprite(kind);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // While the canvas is hidden, a system repaint draws without advancing the game.
    public static boolean isSuspended() {
        return GameCanvas.paused;
    }

    // The lists are emptied by clearLists, which every caller pairs with this.
    public static void resetStatics() {
        hasTarget = false;
        showTargetLine = false;
        hasCrosshair = false;
        aimLock = false;
        aimDirection = 0;
        cameraSpeed = 2;
        cameraStyle = 0;
        letterboxMode = 0;
        flashTimer = 0;
        hitTimer = 0;
        hitSource = null;
        hitTarget = null;
        locked = null;
        running = false;
        frozen = false;
    }

    public static void clearLists() {
        enemyCount = 0;
        drawableCount = 0;
        shots = new GameObject[32];
    }

    public static void postLoad() {
        target = new GameObject(6, 0, 0, 0, 0, 36);
        crosshair = new GameObject(6, 0, 0, 0, 0, 37);
        hasCrosshair = true;
    }

    // The objective, then the intro script unless the level restarts from a checkpoint.
    public static void onLevelStart() {
        GameCanvas.showHudMessage(-1, 60);
        if(checkpoint == null) {
            GameCanvas.startAnimation(0);
        }
    }

    public static void initMap(int w, int h, int tileW, int tileH, byte[] collisionMap) {
        mapWidth = w * tileW;
        mapHeight = h * tileH;
    }

    public static void releaseTiles() {
        mapWidth = 0;
        mapHeight = 0;
    }

    public static void releaseObjects() {
        objects = null;
        paths = null;
        enemies = new GameObject[400];
        drawables = new GameObject[400];
        clearLists();
    }

    public static void releaseResources() {
        checkpoint = null;
        marker = null;
        locked = null;
        for(int i = 0; i < GameCanvas.extraObjects.length; i++) {
            GameCanvas.extraObjects[i] = null;
        }
    }

    // The points x, y, extra[0], extra[1], ... in pixels.
    public static int[] createPath(int x, int y, int[] extra) {
        int[] path = new int[extra.length + 2];
        path[0] = x;
        path[1] = y;
        System.arraycopy(extra, 0, path, 2, extra.length);
        return path;
    }

    // Rectangles x1, y1, x2, y2.
    public static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    public static boolean isRunning() {
        return running;
    }

    public static void stopAll() {
        frozen = true;
    }

    public static void resumeAll() {
        frozen = false;
    }

    // Reinforcements: enables object id and brings it into play.
    public static void runEvent(int id) {
        objects[id].enabled = true;
        objects[id].activate();
    }

    // 3 is the cinematic presentation, 0 the normal one.
    public static void runAction(int n) {
        letterboxMode = n == 3 ? 3 : 0;
        cameraStyle = n == 3 ? 1 : 0;
    }

    // Fires trigger zone id as if the player had entered it.
    public static void runScript(int id) {
        objects[id].fire();
    }

    public static void updateAll() {
        running = false;
        for(int i = 0; i < GameCanvas.extraObjects.length; i++) {
            GameObject effect = GameCanvas.extraObjects[i];
            if(effect != null && effect.enabled) {
                effect.animate();
                effect.enabled = !effect.animDone;
            }
        }
        marker.animate();
        if(frozen) {
            return;
        }
        for(int i = 0; i < objects.length; i++) {
            GameObject obj = objects[i];
            if(obj != null && obj.enabled && (obj.flags & 0x20000000) == 0) {
                obj.update();
                obj.animate();
            }
        }
        for(int i = 0; i < shots.length; i++) {
            if(shots[i] != null) {
                shots[i].update();
            }
        }
        if(locked != null && (locked.health <= 0 || !canTarget(locked))) {
            locked = null;
        }
        hasTarget = showTargetLine = locked != null;
        if(hasTarget) {
            GameCanvas.copyVec(target.pos, locked.pos);
        }
        target.animate();
        crosshair.pos[0] = player.pos[0] + GameCanvas.directions[player.direction][0] * 40;
        crosshair.pos[1] = player.pos[1] + GameCanvas.directions[player.direction][1] * 40;
    }

    // Map objects by y, shots, enabled effects, the script's actors, and the marker while a HUD
    // message marks an object.
    public static void drawAll(Graphics g, int camX, int camY) {
        int n = 0;
        for(int i = 0; i < objects.length; i++) {
            GameObject obj = objects[i];
            if(obj != null && obj.enabled && obj.type != 0) {
                int k = n++;
                while(k > 0 && order[k - 1].pos[1] > obj.pos[1]) {
                    order[k] = order[k - 1];
                    k--;
                }
                order[k] = obj;
            }
        }
        for(int i = 0; i < n; i++) {
            order[i].draw();
            order[i] = null;
        }
        for(int i = 0; i < shots.length; i++) {
            if(shots[i] != null) {
                shots[i].draw();
            }
        }
        for(int i = 0; i < GameCanvas.extraObjects.length; i++) {
            if(GameCanvas.extraObjects[i] != null && GameCanvas.extraObjects[i].enabled) {
                GameCanvas.extraObjects[i].draw();
            }
        }
        for(int i = 0; GameCanvas.animObjects != null && i < GameCanvas.animObjects.length; i++) {
            if(GameCanvas.animObjects[i] != null) {
                GameCanvas.animObjects[i].draw();
            }
        }
        if(GameCanvas.hudTargetIndex >= 0) {
            marker.draw();
        }
    }

    // The sprite animation to draw: the officer's are 9 after the soldier's.
    private int spriteAnim() {
        return type == 2 && subType == 9 && anim < 9 ? anim + 9 : anim;
    }

    public void setAnimation(int n) {
        if(n != anim) {
            anim = n;
            animFrame = 0;
            animTime = 0;
            animDone = false;
        }
    }

    // Loops, except that a character's dying animation stays on its last frame.
    public void animate() {
        if(sprite == null) {
            return;
        }
        int a = spriteAnim();
        if(++animTime < sprite.frameDuration(a, animFrame)) {
            return;
        }
        animTime = 0;
        if(++animFrame >= sprite.animLength(a)) {
            animDone = true;
            animFrame = anim == 8 && (type == 1 || type == 2) ? animFrame - 1 : 0;
        }
    }

    public boolean isAnimDone() {
        return animDone;
    }

    public void draw() {
        drawTo(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
    }

    public void drawTo(Graphics g, int bufX, int bufY) {
        if(sprite != null && visible) {
            sprite.paintAnimFrame(g, spriteAnim(), animFrame, (pos[0] >> 8) - bufX, (pos[1] >> 8) - bufY, flags & 2, 0, 0);
        }
    }

    // The world box in 8.8: a zone's area, else the sprite frame around the position.
    public int[] getBounds() {
        if(area != null) {
            return area;
        }
        int[] box = sprite != null ? sprite.frameBounds(spriteAnim(), animFrame) : new int[] {-4, -8, 4, 0};
        for(int i = 0; i < 4; i++) {
            box[i] = (box[i] << 8) + pos[i & 1];
        }
        return box;
    }

    // Entering play: soldiers join enemies, props join drawables.
    public void activate() {
        if(type == 2) {
            if(subType == 9 && health == 20) {
                health = 40;
            }
            enemies[enemyCount++] = this;
        } else if(type == 0) {
            rect = getBounds();
            drawables[drawableCount++] = this;
        }
    }

    // A soldier that has seen the player.
    public boolean isActive() {
        return alerted;
    }

    // Zones take their area from their path's bounding box.
    public void linkPath() {
        int[] path = paths[extra[1]];
        area = new int[] {path[0] << 8, path[1] << 8, path[0] << 8, path[1] << 8};
        for(int i = 2; i < path.length; i += 2) {
            area[0] = Math.min(area[0], path[i] << 8);
            area[1] = Math.min(area[1], path[i + 1] << 8);
            area[2] = Math.max(area[2], path[i] << 8);
            area[3] = Math.max(area[3], path[i + 1] << 8);
        }
    }

    public void initPlayer() {
        mainUnit = this;
        weaponSlots = new int[] {0, 2, 1};
        itemCounts = new int[2];
    }

    // Takes the grenade weapon id and adds count grenades, at most 9.
    public void giveWeapon(int weaponId, int count) {
        if(weaponId < 0) {
            return;
        }
        weaponSlots[2] = weaponId;
        weaponSlots[1] = Math.min(9, weaponSlots[1] + count);
    }

    public void pauseUnit() {
        running = false;
        aimLock = false;
        animFrame = 0;
        animTime = 0;
    }

    // A red border while the player flashes, and the hit enemy's health bar.
    public void drawOverlay() {
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(0, 0, 128, 142);
        if(flashTimer > 0) {
            g.setColor(0xff0000);
            g.drawRect(0, 0, 127, 141);
            g.drawRect(1, 1, 125, 139);
        }
        if(hitTimer > 0 && hitTarget != null && hitTarget.type == 2) {
            int[] box = hitTarget.getBounds();
            g.setColor(0xffffff);
            GameCanvas.drawProgressBar(g, (hitTarget.pos[0] >> 8) - GameCanvas.cameraX - 6, (box[1] >> 8) - GameCanvas.cameraY - 4,
                    10 * hitTarget.health / (hitTarget.subType == 9 ? 40 : 20), 0xff0000);
        }
    }

    public void update() {
        if(actor) {
            if(mode == 1) {
                pos[0] += velX;
                pos[1] += velY;
            }
            return;
        }
        switch(type) {
        case 1:
            updatePlayer();
            break;
        case 2:
            updateSoldier();
            break;
        case 3:
            updateShot();
            break;
        case 4:
            if(health > 0 && near(player, 10)) {
                collect();
            }
            break;
        case 5:
            pos[0] += velX;
            pos[1] += velY;
            if(--timer <= 0) {
                removeShot();
                explode(pos[0], pos[1]);
            }
            break;
        case 100:
            updateGoal();
            break;
        case 104:
            if(inside(player)) {
                fire();
            }
            break;
        default:
            break;
        }
    }

    private void updatePlayer() {
        if(health <= 0) {
            cameraSpeed = 0;
            if(++timer == 12) {
                GameCanvas.showMissionFailed();
            }
            return;
        }
        if((flags & 0x800000) != 0) {
            return;
        }
        int dx = (GameCanvas.isDown(8192 | 64 | 8 | 512) ? 1 : 0) - (GameCanvas.isDown(4096 | 16 | 2 | 128) ? 1 : 0);
        int dy = (GameCanvas.isDown(2048 | 256 | 128 | 512) ? 1 : 0) - (GameCanvas.isDown(1024 | 4 | 2 | 8) ? 1 : 0);
        boolean firing = GameCanvas.isDown(32 | 16384);
        if(firing && !aimLock) {
            aimLock = true;
            aimDirection = locked != null ? GameCanvas.directionIndex(locked.pos, pos) : direction;
        } else if(!firing) {
            aimLock = false;
        }
        if(dx != 0 || dy != 0) {
            int dir = GameCanvas.directionOfVec(new int[] {dx << 8, dy << 8});
            direction = aimLock ? aimDirection : dir;
            running = move(GameCanvas.directions[dir][0] * 4, GameCanvas.directions[dir][1] * 4);
        } else if(aimLock) {
            direction = aimDirection;
        }
        setAnimation(direction);
        if(firing && ++timer % 2 == 1) {
            shoot(locked != null ? locked.pos : null);
        }
        if(GameCanvas.isPressed(1)) {
            lockNext();
        }
        if(GameCanvas.isPressed(262144) && weaponSlots[1] > 0) {
            weaponSlots[1]--;
            GameObject grenade = new GameObject(5, pos[0] >> 8, (pos[1] >> 8) - 8, (crosshair.pos[0] - pos[0]) / 4, (crosshair.pos[1] - pos[1]) / 4, 0);
            grenade.timer = 4;
            addShot(grenade);
        }
        if(GameCanvas.isPressed(524288) && itemCounts[1] > 0 && health < maxHealth[GameCanvas.selectedDifficulty]) {
            itemCounts[1]--;
            health = Math.min(maxHealth[GameCanvas.selectedDifficulty], health + 50);
        }
    }

    // Locks on the nearest soldier in view and sight; again, the next one; none left, unlocks.
    private static void lockNext() {
        GameObject next = null;
        int best = Integer.MAX_VALUE;
        int current = locked == null ? -1 : distance(locked);
        for(int i = 0; i < enemyCount; i++) {
            GameObject e = enemies[i];
            int d = distance(e);
            if(e.health > 0 && canTarget(e) && (d > current || d == current && e.id > locked.id) && d < best) {
                next = e;
                best = d;
            }
        }
        locked = next;
    }

    private static int distance(GameObject e) {
        return GameCanvas.approxLength(e.pos[0] - player.pos[0], e.pos[1] - player.pos[1]);
    }

    private static boolean canTarget(GameObject e) {
        return e.enabled && GameCanvas.inRect(GameCanvas.cameraClamp, e.pos[0], e.pos[1]) && sight(player, e);
    }

    // A clear line between the chests of a and b: no tile with flag 4 between them.
    private static boolean sight(GameObject a, GameObject b) {
        return GameCanvas.rayCast(a.pos[0] >> 8, (a.pos[1] >> 8) - 8, b.pos[0] >> 8, (b.pos[1] >> 8) - 8, 4);
    }

    private boolean near(GameObject other, int pixels) {
        return GameCanvas.withinDistance(pos, other.pos, pixels << 8);
    }

    private boolean inside(GameObject other) {
        return GameCanvas.inRect(area, other.pos[0], other.pos[1]);
    }

    /**
     * Moves by dx, dy (8.8), each axis on its own so the unit slides along walls. The feet, a 6x3
     * box, must stay off tiles with flag 8, props and live barrels, and inside the map.
     */
    private boolean move(int dx, int dy) {
        boolean moved = false;
        for(int axis = 0; axis < 2; axis++) {
            int step = axis == 0 ? dx : dy;
            pos[axis] += step;
            int x = pos[0] >> 8;
            int y = pos[1] >> 8;
            boolean blocked = !GameCanvas.isWalkable((x - 3) / 8, y / 8) || !GameCanvas.isWalkable((x + 3) / 8, y / 8)
                    || x < 3 || y < 3 || x > mapWidth - 4 || y > mapHeight - 1;
            int[] feet = {pos[0] - 768, pos[1] - 768, pos[0] + 768, pos[1]};
            for(int i = 0; i < objects.length && !blocked; i++) {
                GameObject o = objects[i];
                blocked = o != null && o != this && o.enabled && (o.type == 0 || o.type == 8 && o.health > 0)
                        && intersects(feet, o.getBounds());
            }
            if(blocked) {
                pos[axis] -= step;
            } else {
                moved |= step != 0;
            }
        }
        return moved;
    }

    // A shot toward the given 8.8 point, or in the facing direction.
    private void shoot(int[] at) {
        int[] v = {GameCanvas.directions[direction][0], GameCanvas.directions[direction][1]};
        if(at != null) {
            v = GameCanvas.subVec(at, pos);
            GameCanvas.normalizeVec(v);
        }
        GameObject shot = new GameObject(3, pos[0] >> 8, (pos[1] >> 8) - 8, v[0] * 12, v[1] * 12, type == 1 ? 0 : 1);
        shot.owner = this;
        shot.timer = 8;
        addShot(shot);
    }

    private static void addShot(GameObject shot) {
        for(int i = 0; i < shots.length; i++) {
            if(shots[i] == null) {
                shots[i] = shot;
                return;
            }
        }
    }

    private void removeShot() {
        for(int i = 0; i < shots.length; i++) {
            if(shots[i] == this) {
                shots[i] = null;
            }
        }
    }

    /**
     * Flies 12 px a frame for 8 frames, tested every 4 px. It stops at tile flag 4 and at props,
     * and hurts the first soldier, barrel or player it meets that is not on its shooter's side.
     */
    private void updateShot() {
        for(int step = 0; step < 3; step++) {
            pos[0] += velX / 3;
            pos[1] += velY / 3;
            if(GameCanvas.isFlagAt(pos[0] >> 8, pos[1] >> 8, 4)) {
                removeShot();
                return;
            }
            for(int i = 0; i < objects.length; i++) {
                GameObject o = objects[i];
                if(o == null || !o.enabled || o.health <= 0 || o == owner || !GameCanvas.inRect(o.getBounds(), pos[0], pos[1])) {
                    continue;
                }
                if(o.type == 8 || o.type == 1 && owner.type == 2 || o.type == 2 && owner.type == 1) {
                    o.damage(owner.type == 1 ? 10 : 5 * (GameCanvas.selectedDifficulty + 1), owner);
                    effect(1, pos[0], pos[1]);
                } else if(o.type != 0) {
                    continue;
                }
                removeShot();
                return;
            }
        }
        if(--timer <= 0) {
            removeShot();
        }
    }

    private void damage(int amount, GameObject source) {
        if(this == player) {
            if(godMode) {
                return;
            }
            flashTimer = 4;
        }
        hitSource = source;
        hitTarget = this;
        hitTimer = 10;
        health -= amount;
        if(health > 0) {
            return;
        }
        health = 0;
        if(type == 8) {
            visible = false;
            explode(pos[0], pos[1] - 1280);
        } else if(type == 2) {
            GameCanvas.killCount++;
            setAnimation(8);
        } else if(type == 1) {
            timer = 0;
            setAnimation(8);
        }
    }

    // Hurts what is within 24 px and shakes the camera; barrels caught in it explode too.
    private static void explode(int x, int y) {
        effect(0, x, y);
        effect(2, x, y);
        GameCanvas.startShake(4);
        for(int i = 0; i < objects.length; i++) {
            GameObject o = objects[i];
            if(o != null && o.enabled && o.health > 0 && (o.type == 1 || o.type == 2 || o.type == 8)
                    && GameCanvas.withinDistance(new int[] {x, y}, new int[] {o.pos[0], o.pos[1] - 1280}, 24 << 8)) {
                o.damage(40, player);
            }
        }
    }

    // Starts extra object i (0 explosion, 1 hit spark, 2 smoke) at x, y.
    private static void effect(int i, int x, int y) {
        GameObject e = GameCanvas.extraObjects[i];
        e.enabled = true;
        e.pos[0] = x;
        e.pos[1] = y;
        e.anim = -1;
        e.setAnimation(33 + i);
    }

    private void collect() {
        health = 0;
        visible = false;
        if(anim == 0) {
            GameCanvas.coinCount++;
        } else if(anim == 1) {
            player.itemCounts[1]++;
        } else {
            player.weaponSlots[1] = Math.min(9, player.weaponSlots[1] + 2);
        }
    }

    /**
     * Stands guard until the player is within 80 px in clear sight, then stays alerted: turns to
     * him, closes in to 48 px and fires every 6 frames while it sees him.
     */
    private void updateSoldier() {
        if(health <= 0) {
            return;
        }
        if(!alerted) {
            alerted = near(player, 80) && sight(this, player);
            return;
        }
        if(player.health <= 0) {
            return;
        }
        direction = GameCanvas.directionIndex(player.pos, pos);
        setAnimation(direction);
        if(!near(player, 48)) {
            move(GameCanvas.directions[direction][0] * 2, GameCanvas.directions[direction][1] * 2);
        }
        if(++timer >= 6 && sight(this, player)) {
            timer = 0;
            shoot(player.pos);
        }
    }

    // Opens once no officer lives (not while a script runs): the camera shows it and a message
    // marks it. The player entering it then ends the level.
    private void updateGoal() {
        if(timer == 0) {
            for(int i = 0; i < objects.length; i++) {
                if(objects[i] != null && objects[i].type == 2 && objects[i].subType == 9 && objects[i].health > 0) {
                    return;
                }
            }
            if(!GameCanvas.animActive) {
                timer = 1;
                GameCanvas.startScroll(pos[0] >> 8, pos[1] >> 8, 8);
                GameCanvas.setCameraMode(2);
                GameCanvas.showHudMessage(2, id * 100 + 40);
            }
            return;
        }
        if(++timer == 20) {
            GameCanvas.setCameraMode(3);
        }
        if(inside(player)) {
            enabled = false;
            GameCanvas.showMissionComplete();
        }
    }

    // A trigger zone's action, once: 0 a message, 1 a checkpoint, 2 a script block.
    void fire() {
        enabled = false;
        if(extra[2] == 2) {
            GameCanvas.startAnimation(extra[3]);
            return;
        }
        GameCanvas.showHudMessage(extra[3], extra[4]);
        if(extra[2] == 1) {
            checkpoint = this;
            GameCanvas.saveGameState();
        }
    }
}
