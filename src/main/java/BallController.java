import javax.microedition.lcdui.Graphics;

/**
 * The table, balls and cue: the sine table made while loading, and the drawing of the match.
 */
final class BallController {
    /** The sine of 0..90 degrees in tenths, times 16384. */
    private static int[] sines;
    /** Ball colours 0-8 (9-15 are 1-7 with a white stripe); the red and yellow set of palette 2. */
    private static final int[] ballColours = {0xffffff, 0xf2c500, 0x1f4fd8, 0xd42020, 0x6a1fa0, 0xf07a10, 0x119030, 0x801818, 0x101010};
    private static final int redBallColour = 0xd42020;
    private static final int yellowBallColour = 0xf2c500;
    /**
     * The in-game bank's texts of the labels: player, swerve, jump, shoot, push-out offered and
     * declared, and okText the OK that places the cue ball.
     */
    private static final int playerText = 517;
    private static final int swerveText = 518;
    private static final int jumpText = 519;
    private static final int shootText = 520;
    private static final int pushOfferText = 521;
    private static final int pushText = 522;
    private static final int okText = 1;
    /**
     * The label being drawn.
     */
    private static final CharBuffer label = new CharBuffer(32);

    public static void reset() {
        sines = null;
    }

    /**
     * Loading phases 2-6: step index fills twelve entries of the sine table; true once full.
     */
    public static boolean loadSines(int index) {
        if (index == 0) {
            sines = new int[901];
        }
        for (int a = index * 12; a < index * 12 + 12 && a <= 900; a++) {
            sines[a] = (int) (Math.sin(a * Math.PI / 1800) * 16384 + 0.5);
        }
        return index * 12 + 12 > 900;
    }

    /**
     * The sine of angle tenths of a degree (any int), times 16384.
     */
    static int sin(int angle) {
        angle %= 3600;
        if (angle < 0) {
            angle += 3600;
        }
        if (angle <= 900) {
            return sines[angle];
        } else if (angle <= 1800) {
            return sines[1800 - angle];
        } else if (angle <= 2700) {
            return -sines[angle - 1800];
        }
        return -sines[3600 - angle];
    }

    static int cos(int angle) {
        return sin(angle + 900);
    }

    /**
     * The whole 240x320 game screen: players and whose turn, the table with cushions and pockets,
     * the balls, the cue with its aiming line, the power, spin, swerve and jump controls and the
     * potted balls.
     */
    public static void draw(Graphics graphics) {
        int[][] balls = GameState.ballPositions;
        int tx = GameState.tableLeft;
        int ty = GameState.tableTop;
        int state = GameState.matchPhase;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x1a1a28);
        graphics.fillRect(0, 0, 240, 320);
        // The players, the one to move framed.
        int players = GameState.partyTypeCode == 3 ? 1 : 2;
        for (int p = 0; p < players; p++) {
            int boxX = p * 76;
            graphics.setColor(p == GameState.activePlayer ? 0xffd040 : 0x505060);
            graphics.drawRect(boxX + 1, 1, 72, 17);
            graphics.setColor(0xffffff);
            text(graphics, playerText, p + 1, boxX + 4, 3, 20);
            int playerGroup = GameState.colours[p];
            if (playerGroup != 0) {
                ball(graphics, boxX + 36, 10, playerGroup == 1 ? 1 : 9);
            } else if (p == GameState.activePlayer && GameState.side != 3 && GameState.side > 1) {
                int lowest = 1;
                while (balls[lowest][21] != 0 && lowest < 15) {
                    lowest++;
                }
                ball(graphics, boxX + 36, 10, lowest);
            }
            if (p == GameState.activePlayer && GameState.freeShotCount > 0) {
                graphics.drawString("x" + GameState.freeShotCount, boxX + 48, 3, 20);
            }
        }
        // The table.
        graphics.setColor(0x5a3210);
        graphics.fillRoundRect(tx - 10, ty - 10, 148, 276, 12, 12);
        graphics.setColor(0x0a5a1e);
        graphics.fillRect(tx - 4, ty - 4, 136, 264);
        graphics.setColor(EffectController.flash > 0 && (EffectController.flash & 4) != 0 ? 0xc02020 : 0x0b6623);
        graphics.fillRect(tx, ty, 128, 256);
        if (GameState.breakPending != 0) {
            graphics.setColor(0x2a8040);
            graphics.drawLine(tx, ty + 192, tx + 127, ty + 192);
        }
        int[] pockets = GameState.pockets;
        for (int p = 0; p < 6; p++) {
            int pocketX = tx + pockets[3 * p] / GameState.unitsPerPixel;
            int pocketY = ty + pockets[3 * p + 1] / GameState.unitsPerPixel;
            graphics.setColor(0);
            graphics.fillArc(pocketX - 7, pocketY - 7, 14, 14, 0, 360);
            if (EffectController.rings != null && EffectController.rings[p] > 0) {
                int ringSize = 20 - EffectController.rings[p];
                graphics.setColor(0xffffff);
                graphics.drawArc(pocketX - ringSize / 2, pocketY - ringSize / 2, ringSize, ringSize, 0, 360);
            }
        }
        for (int i = 15; i >= 0; i--) {
            if (balls[i][21] == 0) {
                int ballX = tx + balls[i][0] / GameState.unitsPerPixel;
                int ballY = ty + balls[i][1] / GameState.unitsPerPixel;
                ball(graphics, ballX, ballY, i);
                if (i > 0 && GameState.hints && state == 1 && target(i)) {
                    graphics.setColor(0xffffff);
                    graphics.drawArc(ballX - 5, ballY - 5, 10, 10, 0, 360);
                }
            }
        }
        if (state == 2 && (GameCanvas.totalFrames & 4) != 0) {
            graphics.setColor(0xffff00);
            graphics.drawArc(tx + balls[0][0] / GameState.unitsPerPixel - 6, ty + balls[0][1] / GameState.unitsPerPixel - 6, 12, 12, 0, 360);
        }
        if (state == 1) {
            aim(graphics, balls);
        }
        // The controls: spin disc, swerve, jump, power, fine aim, shoot.
        int[] areas = GameState.touchAreas;
        graphics.setColor(0xffffff);
        graphics.fillArc(175, 50, 40, 40, 0, 360);
        graphics.setColor(GameState.spinMode ? 0xffd040 : 0x808080);
        graphics.drawArc(173, 48, 44, 44, 0, 360);
        graphics.setColor(0xd00000);
        graphics.fillArc(192 + GameState.sideSpin * 2, 67 - GameState.topSpin * 2, 6, 6, 0, 360);
        button(graphics, 6, null, swerveText, GameState.swerve);
        button(graphics, 7, null, jumpText, GameState.jump);
        graphics.setColor(0x404050);
        graphics.fillRect(areas[4] + 8, areas[5], 30, areas[7] - areas[5]);
        int barHeight = (areas[7] - areas[5] - 4) * GameState.power / 100;
        if (GameState.power < 40) {
            graphics.setColor(0x20c040);
        } else if (GameState.power < 75) {
            graphics.setColor(0xe0c020);
        } else {
            graphics.setColor(0xe03020);
        }
        graphics.fillRect(areas[4] + 10, areas[7] - 2 - barHeight, 26, barHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("" + GameState.power, 195, areas[5] + 2, 17);
        button(graphics, 4, "<", 0, -1);
        button(graphics, 5, ">", 0, -1);
        button(graphics, 3, null, state == 2 ? okText : shootText, -1);
        if (GameState.pushout != 0 && state == 1) {
            button(graphics, 8, null, GameState.pushout == 2 ? pushText : pushOfferText, -1);
        }
        // The potted balls and the menu button.
        for (int k = 0; k < GameState.pottedCount; k++) {
            ball(graphics, 60 + k * 8, 304, GameState.pottedOrder[k]);
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(212, 4, 16, 2);
        graphics.fillRect(212, 9, 16, 2);
        graphics.fillRect(212, 14, 16, 2);
    }

    /**
     * Touch area slot as a button labelled with symbol, or, when symbol is null, with text id and
     * the number after it (none when negative).
     */
    private static void button(Graphics graphics, int slot, String symbol, int id, int number) {
        int[] areas = GameState.touchAreas;
        graphics.setColor(GameState.pressedSlot == slot ? 0x6060a0 : 0x303048);
        graphics.fillRect(areas[4 * slot], areas[4 * slot + 1], areas[4 * slot + 2] - areas[4 * slot] - 1, areas[4 * slot + 3] - areas[4 * slot + 1] - 1);
        graphics.setColor(0xffffff);
        if (symbol != null) {
            graphics.drawString(symbol, (areas[4 * slot] + areas[4 * slot + 2]) / 2, areas[4 * slot + 1] + 1, 17);
        } else {
            text(graphics, id, number, (areas[4 * slot] + areas[4 * slot + 2]) / 2, areas[4 * slot + 1] + 1, 17);
        }
    }

    /**
     * Text id of the in-game bank (bank 5, loaded during a match) at textX, textY in the current
     * colour, with the number after it when that is not negative.
     */
    private static void text(Graphics graphics, int id, int number, int textX, int textY, int anchor) {
        Renderer.loadText(id, label);
        if (number >= 0) {
            label.append(number);
        }
        Renderer.setGraphics(graphics);
        Renderer.drawText(label, 0, label.length(), textX, textY, anchor);
    }

    /**
     * Ball number at ballX, ballY in the colours of GameState.colorIndex.
     */
    private static void ball(Graphics graphics, int ballX, int ballY, int number) {
        boolean red = GameState.colorIndex == 2;
        if (red && number > 0 && number != 8) {
            graphics.setColor(number < 8 ? redBallColour : yellowBallColour);
        } else {
            graphics.setColor(ballColours[number > 8 ? number - 8 : number]);
        }
        graphics.fillArc(ballX - 4, ballY - 4, 8, 8, 0, 360);
        if (!red && number > 8) {
            graphics.setColor(0xffffff);
            graphics.fillArc(ballX - 4, ballY - 4, 8, 8, 45, 90);
            graphics.fillArc(ballX - 4, ballY - 4, 8, 8, 225, 90);
        }
    }

    /**
     * Whether ball number is one the player to move may hit first.
     */
    private static boolean target(int number) {
        if (GameState.side < 2) {
            int playerGroup = GameState.colours[GameState.activePlayer];
            return playerGroup == 0 ? number != 8 : GameState.group(number) == playerGroup;
        }
        if (GameState.side == 3) {
            return true;
        }
        for (int k = 1; k < number; k++) {
            if (GameState.ballPositions[k][21] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cue drawn back by the power and, with the hints on, the aiming line: to the first ball
     * or cushion (option 0), short (1), or on past one rebound (2); the assist adds the ghost ball
     * and both paths after contact.
     */
    private static void aim(Graphics graphics, int[][] balls) {
        int tx = GameState.tableLeft;
        int ty = GameState.tableTop;
        int unitsPerPixel = GameState.unitsPerPixel;
        int radius = GameState.ballRadius;
        double dx = cos(GameState.cueAngle) / 16384.0;
        double dy = sin(GameState.cueAngle) / 16384.0;
        double cx = balls[0][0];
        double cy = balls[0][1];
        int sx = tx + (int) cx / unitsPerPixel;
        int sy = ty + (int) cy / unitsPerPixel;
        int back = 7 + GameState.power / 6;
        graphics.setColor(0xd8b070);
        graphics.drawLine(sx - (int) (dx * back), sy - (int) (dy * back), sx - (int) (dx * (back + 100)), sy - (int) (dy * (back + 100)));
        graphics.drawLine(sx - (int) (dx * back) + 1, sy - (int) (dy * back), sx - (int) (dx * (back + 100)) + 1, sy - (int) (dy * (back + 100)));
        for (int leg = 0; leg < 2 && GameState.hints; leg++) {
            double distance = Double.MAX_VALUE;
            int hit = -1;
            for (int i = 1; i < 16; i++) {
                if (balls[i][21] == 0) {
                    double mx = balls[i][0] - cx;
                    double my = balls[i][1] - cy;
                    double along = mx * dx + my * dy;
                    double off = mx * mx + my * my - along * along;
                    if (along > 0 && off < 4.0 * radius * radius && along - Math.sqrt(4.0 * radius * radius - off) < distance) {
                        distance = along - Math.sqrt(4.0 * radius * radius - off);
                        hit = i;
                    }
                }
            }
            double wallX = Double.MAX_VALUE;
            if (dx > 0) {
                wallX = (GameState.tableWidth - radius - cx) / dx;
            } else if (dx < 0) {
                wallX = (radius - cx) / dx;
            }
            double wallY = Double.MAX_VALUE;
            if (dy > 0) {
                wallY = (GameState.tableLength - radius - cy) / dy;
            } else if (dy < 0) {
                wallY = (radius - cy) / dy;
            }
            double wall = Math.min(wallX, wallY);
            if (hit < 0) {
                distance = wall;
            }
            if (GameState.option == 1) {
                distance = Math.min(distance, 40.0 * unitsPerPixel);
            }
            double ex = cx + dx * distance;
            double ey = cy + dy * distance;
            graphics.setColor(0xe0e0e0);
            graphics.drawLine(tx + (int) cx / unitsPerPixel, ty + (int) cy / unitsPerPixel, tx + (int) ex / unitsPerPixel, ty + (int) ey / unitsPerPixel);
            if (GameState.option == 1) {
                return;
            }
            int gx = tx + (int) ex / unitsPerPixel;
            int gy = ty + (int) ey / unitsPerPixel;
            if (hit >= 0) {
                if (GameState.assist) {
                    graphics.drawArc(gx - 4, gy - 4, 8, 8, 0, 360);
                    double nx = (balls[hit][0] - ex) / (2.0 * radius);
                    double ny = (balls[hit][1] - ey) / (2.0 * radius);
                    double dot = dx * nx + dy * ny;
                    graphics.setColor(0xffff80);
                    graphics.drawLine(gx + (int) (nx * 8), gy + (int) (ny * 8), gx + (int) (nx * 36), gy + (int) (ny * 36));
                    graphics.setColor(0x80c0ff);
                    graphics.drawLine(gx, gy, gx + (int) ((dx - dot * nx) * 24), gy + (int) ((dy - dot * ny) * 24));
                }
                return;
            }
            if (GameState.option != 2) {
                return;
            }
            cx = ex;
            cy = ey;
            if (ex <= radius + 1 || ex >= GameState.tableWidth - radius - 1) {
                dx = -dx;
            } else {
                dy = -dy;
            }
        }
    }
}
