package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Sprite placed on a TiledLayer grid of 14-pixel cells. Kinds 7/8, 10/11 and 12/13 are facing
 * pairs: the second of each pair is drawn mirrored and aligned to the right of its tile.
 */
public final class Brick extends Sprite {
    public static SoundManager sound;
    /**
     * allBricks, backgroundLayer and gameState are static, so every Brick shares the array, layer and engine from
     * the most recent assignment.
     */
    public static Brick[] allBricks;

    private static DominoGame gameState;
    public static TiledLayer backgroundLayer;
    public boolean hit;
    public boolean facingLeft;
    public boolean triggered;
    public boolean done;
    public boolean pending;
    public boolean landed;
    public boolean toppled;
    public boolean restart;
    public boolean supported;
    public boolean held;
    public boolean waiting;
    public byte type;
    public byte partnerIndex;
    public byte linkedIndex;
    public byte index;
    public byte fallSpeed;
    public short viewX;
    public short viewY;
    public short viewW;
    public short viewH;
    public int col;
    public int row;
    public long timerStart;
    public byte stepIndex;
    public static final int[][] cannonPath = {{0, 1, 2, 3, 3, 3, 4, 3, 3, 3, 2, 1}, {4, 2, -13, -11, -9, -6, -4, -3, -2, -1, -1, 0}};
    public static final int[][] springPath = {{3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1}, {-18, -16, -14, -12, -9, -8, -6, -5, -3, -2, -1, 0}};
    private static final int[] stillFrames = {0};
    private static final int[] walkFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final int[] walkBackFrames = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    private static final int[] climbFrames = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13};
    private static final int[] climbBackFrames = {13, 12, 11, 10, 9, 8, 7, 5, 4, 3, 2, 1, 0};
    public static final int[] dynamiteFrames = {0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 7, 6, 7, 6, 7, 8, 8, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 8};
    public static final int[] springboardFrames = {0, 1, 2, 3};
    public static final int[] catapultFrames = {0, 1, 2};
    public static final int[] cannonFrames = {0, 1, 1, 1, 2, 3, 0};

    public Brick(Image image, int width, int height, byte type, int x, int y, Brick[] allBricks, DominoGame engine) {
        super(image, width, height);
        // Reference pixel at the centre, so mirror transforms flip the sprite in place.
        defineReferencePixel(this.getWidth() / 2, this.getHeight() / 2);
        gameState = engine;
        if (type == 2) {
            setFrameSequence(stillFrames);
        } else if (type == 4) {
            setFrameSequence(climbFrames);
        } else if (type == 7 || type == 8) {
            setFrameSequence(dynamiteFrames);
        } else if (type == 9) {
            setFrameSequence(springboardFrames);
        } else if (type == 10 || type == 11) {
            setFrameSequence(catapultFrames);
        } else if (type == 12 || type == 13) {
            setFrameSequence(cannonFrames);
        } else {
            setFrameSequence(walkFrames);
        }

        hit = false;
        triggered = false;
        done = false;
        pending = false;
        landed = false;
        toppled = false;
        restart = false;
        supported = false;
        held = false;
        waiting = false;
        this.type = -1;
        partnerIndex = -1;
        linkedIndex = -1;
        fallSpeed = 0;
        timerStart = -1L;
        stepIndex = 0;
        col = x;
        row = y;
        this.type = type;
        setVisible(true);
        linkedIndex = -1;
        restart = false;
        facingLeft = false;
        waiting = false;
        fallSpeed = 1;
        hit = false;
        triggered = false;
        done = false;
        pending = false;
        setTransform(Sprite.TRANS_NONE);
        if (type >= 7) {
            if (type == 8) {
                facingLeft = true;
                toppled = false;
                setTransform(Sprite.TRANS_MIRROR);
            } else if (type == 11) {
                facingLeft = true;
                setTransform(Sprite.TRANS_MIRROR);
            } else if (type == 13) {
                facingLeft = true;
                setTransform(Sprite.TRANS_MIRROR);
            }
        } else if (type == 6) {
            // -1 means the timer has not started; topple() starts it on the first call.
            timerStart = -1L;
        }
        // Must follow the type assignment, because the pixel offsets depend on type.
        settle();
        // Replaces the shared array for all bricks, so the last constructor call wins.
        Brick.allBricks = allBricks;
    }

    /**
     * A negative offset faces left: mirrors the sprite and switches 7, 10 and 12 to their mirrored
     * partners. Zero or positive does the reverse. Other kinds only change the transform.
     */
    public final void turn(int offset) {
        if (offset < 0) {
            facingLeft = true;
            setTransform(Sprite.TRANS_MIRROR);

            if (type == 7) {
                type = 8;
            }
            if (type == 10) {
                type = 11;
            }
            if (type == 12) {
                type = 13;
            }
        } else {
            facingLeft = false;
            setTransform(Sprite.TRANS_NONE);
            if (type == 8) {
                type = 7;
            }
            if (type == 11) {
                type = 10;
            }
            if (type == 13) {
                type = 12;
            }
        }
    }

    public final void settle() {
        int x = col;
        int y = row;
        if (type < 7) {
            // Single-cell kinds sit 6 px into the cell with their bottom on the lower edge of row
            // row. With col 2, row 3 and height 20 this gives (34, 36).
            setPosition(x * 14 + 14 - 8, y * 14 - this.getHeight() + 14 );
        } else if (type == 7) {
            // Kinds 7 and 8 sit 7 px lower. Kind 8 is right-aligned, so its right edge is at
            // col*14+18. Kinds above 13 are never positioned here.
            setPosition(x * 14 + 4, y * 14 - this.getHeight() + 7 + 14);
        } else if (type == 8) {
            setPosition(x * 14 - this.getWidth() + 14 + 4, y * 14 - this.getHeight() + 7 + 14);
        } else if (type == 9) {
            setPosition(x * 14, y * 14 - this.getHeight() + 14);
        } else if (type == 10) {
            setPosition(x * 14 + 4, y * 14 - this.getHeight() + 14);
        } else if (type == 11) {
            setPosition(x * 14 - this.getWidth() + 14 + 4, y * 14 - this.getHeight() + 14);
        } else if (type == 12) {
            setPosition(x * 14 + 4, y * 14 - this.getHeight() + 14);
        } else if (type == 13) {
            setPosition(x * 14 - this.getWidth() + 14, y * 14 - this.getHeight() + 14);
        }
    }

    /**
     * Sets facingLeft from flag, picks the reversed walk or climb frames and restarts at frame 0.
     * The transform is left unchanged.
     */
    public final void setFacing(boolean flag) {
        facingLeft = flag;
        if (facingLeft) {
            if (type == 4) {
                setFrameSequence(climbBackFrames);
            } else {
                setFrameSequence(walkBackFrames);
            }
        } else if (type == 4) {
            setFrameSequence(climbFrames);
        } else {
            setFrameSequence(walkFrames);
        }

        setFrame(0);
    }

    /**
     * Takes pixel coordinates. Any exception from the lookup, such as a cell outside the layer,
     * hides the actor, marks it toppled and returns -1.
     */
    public final int supportAt(int x, int y) {
        try {
            int col = x / backgroundLayer.getCellWidth();
            int row = y / backgroundLayer.getCellHeight();
            return backgroundLayer.getCell(col, row);
        } catch (Exception e) {
            setVisible(false);
            toppled = true;
            return -1;
        }
    }

    public final void setWalking(boolean flag) {
        if (DominoGame.cameraEnabled) {
            return;
        }

        if (!flag) {
            // The inner rectangle is the bounds inset by 28 px, two cells. While the sprite
            // overlaps it the cell is kept. flag true always updates it.
            if (GameUtils.rectsOverlap(getX(), getY(), getWidth(), getHeight(), viewX + 28, viewY + 28, viewW - 56 - 8, viewH - 56 - getHeight())) {
                return;
            }
        }

        // Stores the cell under the sprite's top-left corner.
        DominoGame.cursorCol = getX() / 14;
        DominoGame.cursorRow = getY() / 14;
    }

    public final void topple(boolean flag) {
        // Type 2 switches to frame 1 and finishes without moving or recording its position.
        if (type == 2) {
            setFrameSequence(new int[]{1});
            hit = true;
            return;
        }
        if (type == 6 && timerStart == -1L) {
            timerStart = System.currentTimeMillis();
        }

        triggered = true;
        // Undoes the mirrored shift before setFacing and reapplies it if the new state is
        // facingLeft. The offset applies only while facingLeft and never accumulates over repeated
        // calls.
        if (facingLeft) {
            move(getWidth() - 8, 0);
        }

        setFacing(flag);
        if (flag) {
            move(-(getWidth() - 8), 0);
        }

        supported = false;

        if (type < 7) {
            setWalking(false);
        }

        // Kind 5 ends the level only when the first actor that has not settled is found. If every
        // actor is skipped, the level is left to the bonus check below.
        if (type == 5) {
            // look for another actor that has not settled yet
            int i = 0;
            while (i < allBricks.length) {
                // Skipped: itself, its partner, actors that are toppled or held, and type
                // 2. Also skipped are actors that have triggered, or multi-cell actors that are
                // pending, unless a type 6 has a running timer or a type 3 is not done.
                if (i == index || linkedIndex == allBricks[i].index || allBricks[i].toppled || allBricks[i].held
                        || (allBricks[i].triggered || allBricks[i].type >= 7) && (allBricks[i].pending || allBricks[i].type <= 6)
                        && (allBricks[i].type != 6 || !allBricks[i].triggered || allBricks[i].timerStart == -1L)
                        && (allBricks[i].type != 3 || allBricks[i].done) || allBricks[i].type == 2) {
                    i += 1;
                    continue;
                }

                // A multi-cell actor that is not pending ends with code 5, any other unsettled actor with
                // code 1.
                if (!allBricks[i].pending && allBricks[i].type > 6) {
                    DominoGame.endLevel(5);
                    break;
                }

                DominoGame.endLevel(1);
                break;
            }

            // Also reached after endLevel is called.
            if (!DominoGame.lost) {
                DominoGame.won = true;
                return;
            }
        }
    }

    /**
     * Returns how many empty rows lie below (x, y) across the actor's footprint, stepping columns
     * by offset. Returns -1 if the drop cannot be used.
     */
    public final byte canMoveTo(int x, int y, int offset) {
        int count = 0;
        int[] scratch = {0, 0, 0};
        int limit = 1;
        // Kinds above 9 span 2 columns, 7 and 8 span 3, the rest 1.
        if (type > 9) {
            limit = 2;
        } else if (type == 7 || type == 8) {
            limit = 3;
        }

        try {
            for (int i = 0; i < limit; i++) {
                // Counts cells of value 0 below each column. Running off the layer throws and
                // yields -1.
                while (backgroundLayer.getCell(x + i * offset, y + 1 + scratch[i]) == 0) {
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
        while (i < allBricks.length) {
            if (i != index && allBricks[i].row == y) {
                int dir = allBricks[i].facingLeft ? -1 : 1;
                int otherLimit = 1;
                if (allBricks[i].type > 9) {
                    otherLimit = 2;
                } else if (allBricks[i].type == 7 || allBricks[i].type == 8) {
                    otherLimit = 3;
                }

                for (int j = 0; j < limit; j++) {
                    int k = 0;
                    while (k < otherLimit) {
                        // Reduces to the columns coinciding. The one allowance is the second
                        // column of a type 10 or 11, which may share a cell with a single-cell
                        // actor other than type 2, in either role.
                        if ((x + j * offset != allBricks[i].col + k * dir
                                || !(allBricks[i].type < 7 && allBricks[i].type != 2 && (type == 10 || type == 11) && j == 1)
                                && !(type < 7 && type != 2 && (allBricks[i].type == 10 || allBricks[i].type == 11) && k == 1))
                                && x + j * offset == allBricks[i].col + k * dir) {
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
