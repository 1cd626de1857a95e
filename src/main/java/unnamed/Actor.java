package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Sprite placed on a TiledLayer grid of 14-pixel cells. Kinds 7/8, 10/11 and 12/13 are facing
 * pairs: the second of each pair is drawn mirrored and aligned to the right of its tile.
 */
public final class Actor extends Sprite {
    public static SoundManager levelData;
    /**
     * actors, map and gameState are static, so every Actor shares the array, layer and engine from
     * the most recent assignment.
     */
    public static Actor[] actors;

    private static DominoGame gameState;
    public static TiledLayer map;
    public boolean finished;
    public boolean mirrored;
    public boolean acted;
    public boolean done;
    public boolean landed;
    public boolean pending;
    public boolean offMap;
    public boolean idle;
    public boolean moving;
    public boolean stopped;
    public boolean locked;
    public byte kind;
    public byte direction;
    public byte partnerIndex;
    public byte index;
    public byte speed;
    public short boundsX;
    public short boundsY;
    public short boundsW;
    public short boundsH;
    public int tileX;
    public int tileY;
    public long timer;
    public byte animFrame;
    public static final int[][] jumpTable = {{0, 1, 2, 3, 3, 3, 4, 3, 3, 3, 2, 1}, {4, 2, -13, -11, -9, -6, -4, -3, -2, -1, -1, 0}};
    public static final int[][] fallTable = {{3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1}, {-18, -16, -14, -12, -9, -8, -6, -5, -3, -2, -1, 0}};
    private static final int[] stillFrames = {0};
    private static final int[] walkFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final int[] walkBackFrames = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    private static final int[] climbFrames = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13};
    private static final int[] climbBackFrames = {13, 12, 11, 10, 9, 8, 7, 5, 4, 3, 2, 1, 0};
    public static final int[] runFrames = {0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 7, 6, 7, 6, 7, 8, 8, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 8};
    public static final int[] spinFrames = {0, 1, 2, 3};
    public static final int[] bounceFrames = {0, 1, 2};
    public static final int[] fallFrames = {0, 1, 1, 1, 2, 3, 0};

    public Actor(Image image, int width, int height, byte kind, int x, int y, Actor[] actors, DominoGame engine) {
        super(image, width, height);
        // Reference pixel at the centre, so mirror transforms flip the sprite in place.
        defineReferencePixel(this.getWidth() / 2, this.getHeight() / 2);
        gameState = engine;
        if (kind == 2) {
            setFrameSequence(stillFrames);
        } else if (kind == 4) {
            setFrameSequence(climbFrames);
        } else if (kind == 7 || kind == 8) {
            setFrameSequence(runFrames);
        } else if (kind == 9) {
            setFrameSequence(spinFrames);
        } else if (kind == 10 || kind == 11) {
            setFrameSequence(bounceFrames);
        } else if (kind == 12 || kind == 13) {
            setFrameSequence(fallFrames);
        } else {
            setFrameSequence(walkFrames);
        }

        finished = false;
        acted = false;
        done = false;
        landed = false;
        pending = false;
        offMap = false;
        idle = false;
        moving = false;
        stopped = false;
        locked = false;
        this.kind = -1;
        direction = -1;
        partnerIndex = -1;
        speed = 0;
        timer = -1L;
        animFrame = 0;
        tileX = x;
        tileY = y;
        this.kind = kind;
        setVisible(true);
        partnerIndex = -1;
        idle = false;
        mirrored = false;
        locked = false;
        speed = 1;
        finished = false;
        acted = false;
        done = false;
        landed = false;
        setTransform(Sprite.TRANS_NONE);
        if (kind >= 7) {
            if (kind == 8) {
                mirrored = true;
                offMap = false;
                setTransform(Sprite.TRANS_MIRROR);
            } else if (kind == 11) {
                mirrored = true;
                setTransform(Sprite.TRANS_MIRROR);
            } else if (kind == 13) {
                mirrored = true;
                setTransform(Sprite.TRANS_MIRROR);
            }
        } else if (kind == 6) {
            // -1 means the timer has not started; act() starts it on the first call.
            timer = -1L;
        }
        // Must follow the kind assignment, because the pixel offsets depend on kind.
        updatePosition();
        // Replaces the shared array for all actors, so the last constructor call wins.
        Actor.actors = actors;
    }

    /**
     * A negative offset faces left: mirrors the sprite and switches 7, 10 and 12 to their mirrored
     * partners. Zero or positive does the reverse. Other kinds only change the transform.
     */
    public final void setDirection(int offset) {
        if (offset < 0) {
            mirrored = true;
            setTransform(Sprite.TRANS_MIRROR);

            if (kind == 7) {
                kind = 8;
            }
            if (kind == 10) {
                kind = 11;
            }
            if (kind == 12) {
                kind = 13;
            }
        } else {
            mirrored = false;
            setTransform(Sprite.TRANS_NONE);
            if (kind == 8) {
                kind = 7;
            }
            if (kind == 11) {
                kind = 10;
            }
            if (kind == 13) {
                kind = 12;
            }
        }
    }

    public final void updatePosition() {
        int x = tileX;
        int y = tileY;
        if (kind < 7) {
            // Single-cell kinds sit 6 px into the cell with their bottom on the lower edge of row
            // tileY. With tileX 2, tileY 3 and height 20 this gives (34, 36).
            setPosition(x * 14 + 14 - 8, y * 14 - this.getHeight() + 14 );
        } else if (kind == 7) {
            // Kinds 7 and 8 sit 7 px lower. Kind 8 is right-aligned, so its right edge is at
            // tileX*14+18. Kinds above 13 are never positioned here.
            setPosition(x * 14 + 4, y * 14 - this.getHeight() + 7 + 14);
        } else if (kind == 8) {
            setPosition(x * 14 - this.getWidth() + 14 + 4, y * 14 - this.getHeight() + 7 + 14);
        } else if (kind == 9) {
            setPosition(x * 14, y * 14 - this.getHeight() + 14);
        } else if (kind == 10) {
            setPosition(x * 14 + 4, y * 14 - this.getHeight() + 14);
        } else if (kind == 11) {
            setPosition(x * 14 - this.getWidth() + 14 + 4, y * 14 - this.getHeight() + 14);
        } else if (kind == 12) {
            setPosition(x * 14 + 4, y * 14 - this.getHeight() + 14);
        } else if (kind == 13) {
            setPosition(x * 14 - this.getWidth() + 14, y * 14 - this.getHeight() + 14);
        }
    }

    /**
     * Sets mirrored from flag, picks the reversed walk or climb frames and restarts at frame 0.
     * The transform is left unchanged.
     */
    public final void setMoving(boolean flag) {
        mirrored = flag;
        if (mirrored) {
            if (kind == 4) {
                setFrameSequence(climbBackFrames);
            } else {
                setFrameSequence(walkBackFrames);
            }
        } else if (kind == 4) {
            setFrameSequence(climbFrames);
        } else {
            setFrameSequence(walkFrames);
        }

        setFrame(0);
    }

    /**
     * Takes pixel coordinates. Any exception from the lookup, such as a cell outside the layer,
     * hides the actor, marks it offMap and returns -1.
     */
    public final int tileAt(int tileX, int tileY) {
        try {
            int col = tileX / map.getCellWidth();
            int row = tileY / map.getCellHeight();
            return map.getCell(col, row);
        } catch (Exception e) {
            setVisible(false);
            offMap = true;
            return -1;
        }
    }

    public final void recordPosition(boolean flag) {
        if (DominoGame.cameraEnabled) {
            return;
        }

        if (!flag) {
            // The inner rectangle is the bounds inset by 28 px, two cells. While the sprite
            // overlaps it the cell is kept. flag true always updates it.
            if (GraphicsUtil.rectsOverlap(getX(), getY(), getWidth(), getHeight(), boundsX + 28, boundsY + 28, boundsW - 56 - 8, boundsH - 56 - getHeight())) {
                return;
            }
        }

        // Stores the cell under the sprite's top-left corner.
        DominoGame.mapCellX = getX() / 14;
        DominoGame.mapCellY = getY() / 14;
    }

    public final void act(boolean flag) {
        // Kind 2 switches to frame 1 and finishes without moving or recording its position.
        if (kind == 2) {
            setFrameSequence(new int[]{1});
            finished = true;
            return;
        }
        if (kind == 6 && timer == -1L) {
            timer = System.currentTimeMillis();
        }

        acted = true;
        // Undoes the mirrored shift before setMoving and reapplies it if the new state is
        // mirrored. The offset applies only while mirrored and never accumulates over repeated
        // calls.
        if (mirrored) {
            move(getWidth() - 8, 0);
        }

        setMoving(flag);
        if (flag) {
            move(-(getWidth() - 8), 0);
        }

        moving = false;

        if (kind < 7) {
            recordPosition(false);
        }

        // Kind 5 ends the level only when the first actor that has not settled is found. If every
        // actor is skipped, the level is left to the bonus check below.
        if (kind == 5) {
            // look for another actor that has not settled yet
            int i = 0;
            while (i < actors.length) {
                // Skipped: itself, its partner, actors that are off the map or stopped, and kind
                // 2. Also skipped are actors that have acted, or multi-cell actors that have
                // landed, unless a kind 6 has a running timer or a kind 3 is not done.
                if (i == index || partnerIndex == actors[i].index || actors[i].offMap || actors[i].stopped
                        || (actors[i].acted || actors[i].kind >= 7) && (actors[i].landed || actors[i].kind <= 6)
                        && (actors[i].kind != 6 || !actors[i].acted || actors[i].timer == -1L)
                        && (actors[i].kind != 3 || actors[i].done) || actors[i].kind == 2) {
                    i += 1;
                    continue;
                }

                // An unlanded multi-cell actor ends with code 5, any other unsettled actor with
                // code 1.
                if (!actors[i].landed && actors[i].kind > 6) {
                    DominoGame.endLevel(5);
                    break;
                }

                DominoGame.endLevel(1);
                break;
            }

            // Also reached after endLevel is called.
            if (!DominoGame.bonusPending) {
                DominoGame.endRequested = true;
                return;
            }
        }
    }

    /**
     * Returns how many empty rows lie below (x, y) across the actor's footprint, stepping columns
     * by offset. Returns -1 if the drop cannot be used.
     */
    public final byte findLanding(int x, int y, int offset) {
        int count = 0;
        int[] scratch = {0, 0, 0};
        int limit = 1;
        // Kinds above 9 span 2 columns, 7 and 8 span 3, the rest 1.
        if (kind > 9) {
            limit = 2;
        } else if (kind == 7 || kind == 8) {
            limit = 3;
        }

        try {
            for (int i = 0; i < limit; i++) {
                // Counts cells of value 0 below each column. Running off the layer throws and
                // yields -1.
                while (map.getCell(x + i * offset, y + 1 + scratch[i]) == 0) {
                    scratch[i] += 1;
                }
            }

        } catch (Exception e) {
            return -1;
        }

        // All columns must drop equally; drops of 2, 2 and 3 give -1.
        if (limit == 1) {
            count = scratch[0];
        } else if (limit == 2 && scratch[0] == scratch[1]) {
            count = scratch[0];
        } else if (limit == 3 && scratch[0] == scratch[1] && scratch[1] == scratch[2]) {
            count = scratch[0];
        } else {
            return -1;
        }

        if (count != 0) {
            y += count;
        }

        // reject the landing if another actor already occupies those cells
        int i = 0;
        // Rejects the landing if any footprint column meets another actor's footprint on the
        // landing row.
        while (i < actors.length) {
            if (i != index && actors[i].tileY == y) {
                int dir = actors[i].mirrored ? -1 : 1;
                int otherLimit = 1;
                if (actors[i].kind > 9) {
                    otherLimit = 2;
                } else if (actors[i].kind == 7 || actors[i].kind == 8) {
                    otherLimit = 3;
                }

                for (int j = 0; j < limit; j++) {
                    int k = 0;
                    while (k < otherLimit) {
                        // Reduces to the columns coinciding. The one allowance is the second
                        // column of a kind 10 or 11, which may share a cell with a single-cell
                        // actor other than kind 2, in either role.
                        if ((x + j * offset != actors[i].tileX + k * dir
                                || !(actors[i].kind < 7 && actors[i].kind != 2 && (kind == 10 || kind == 11) && j == 1)
                                && !(kind < 7 && kind != 2 && (actors[i].kind == 10 || actors[i].kind == 11) && k == 1))
                                && x + j * offset == actors[i].tileX + k * dir) {
                            return -1;
                        }

                        k++;
                    }
                }
            }

            i += 1;
        }

        // 0 means the actor lands on its current row.
        return (byte)count;
    }
}
