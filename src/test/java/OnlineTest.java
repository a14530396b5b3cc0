import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs through GameController and NetworkClient against the stand-in server on the
 * JAD's address. The game is built but its thread is not started (the sound prompt stays
 * unanswered), so only the test drives GameController.update.
 */
public class OnlineTest {
    @BeforeClass
    public static void startServerAndGame() throws Exception {
        StandInServer standIn = new StandInServer();
        // A friend's name with more bytes than characters.
        standIn.users.get(13).name = "Zoë Noël";
        StandInServer.start(8765, standIn);
        Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ProjectMain.midlet != null;
            }
        }, 5000));
    }

    /**
     * Runs GameController until the condition holds.
     */
    static void drive(Emulator.Condition done) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!done.holds()) {
            assertTrue("timed out in mode " + GameController.mode, System.currentTimeMillis() < end);
            GameController.update();
            Thread.sleep(5);
        }
    }

    static final Emulator.Condition idle = new Emulator.Condition() {
        public boolean holds() {
            return GameController.mode == 0;
        }
    };

    /**
     * The scene that GameView's next transition goes to (private there).
     */
    static int pendingScene() {
        return (Integer) Emulator.field(GameView.class, "pendingScene");
    }

    static void login(String code) throws Exception {
        for (int i = 0; i < 9; i++) {
            GameView.codeDigits[i] = code.charAt(i) - '0';
        }
        GameView.changeScene(-1, false, false);
        GameController.setMode(7);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return pendingScene() == 41 || GameController.mode == 0;
            }
        });
    }

    /**
     * A wrong code shows scene 41; a right one stores the user, the password and the avatar.
     */
    @Test
    public void logsInByCode() throws Exception {
        login("999999999");
        assertEquals(41, pendingScene());
        assertEquals(0, GameController.userId);
        login("222222222");
        assertEquals(33, pendingScene());
        assertEquals(12, GameController.userId);
        assertArrayEquals("pw222222222abcdefghi".getBytes(), GameController.password);
        assertTrue(GameView.findAvatar(12) >= 0);
        assertTrue(GameView.avatars[GameView.findAvatar(12)] != null);
    }

    /**
     * Friends with their names (UTF-8) and avatars; a challenge creates a game that both players'
     * lists show and that the other player's poll delivers.
     */
    @Test
    public void listsFriendsAndChallenges() throws Exception {
        GameController.userId = 11;
        GameController.setMode(3);
        drive(idle);
        assertEquals(12, GameView.friendIds[0]);
        assertEquals(13, GameView.friendIds[1]);
        assertEquals("Zoë Noël\0", new String(((char[][]) Emulator.field(GameView.class, "friendNames"))[1], 0, 9));
        assertTrue(GameView.findAvatar(13) >= 0);
        GameView.listCursor = 1;
        GameView.friendSides[1] = -1;
        GameView.difficulty = 2;
        GameController.opponentId = 13;
        GameController.setMode(9);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 5;
            }
        });
        assertTrue(GameController.gameId > 0);
        assertTrue(GameController.isFirstPlayer);
        assertTrue(GameController.noShotYet);
        assertEquals(2, GameState.classType);
        final int game = GameController.gameId;
        GameController.setMode(2);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return GameView.entryIds[0] == game;
            }
        });
        GameController.userId = 13;
        GameController.gameValues[11] = -1;
        GameController.setMode(4);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return GameController.subStep == 3;
            }
        });
        assertEquals(game, GameController.gameId);
        assertEquals(2, GameController.gameValues[11]);
        assertEquals(11, GameController.opponentId);
    }

    /**
     * Asks the server as GameController does and waits for the answer.
     */
    static void ask(String action, int user) throws Exception {
        NetworkClient.begin(null);
        NetworkClient.put("action", action);
        NetworkClient.put("user_id", user);
        NetworkClient.send();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return NetworkClient.getState() == 2;
            }
        }, 5000));
    }

    static int row(int game) {
        int row = 0;
        while (NetworkClient.hasField(row, 0) && NetworkClient.getInt(row, 0) != game) {
            row++;
        }
        return row;
    }

    /**
     * A shot goes up (mode 12) and comes back to the opponent (mode 11) with the table and rules
     * before it, once; the turn is passed (mode 13) and a result sent (mode 14) takes the game off
     * the sender's list.
     */
    @Test
    public void sendsAShotPassesTheTurnAndEnds() throws Exception {
        GameController.userId = 12;
        GameController.opponentId = 13;
        GameView.listCursor = 0;
        GameView.friendSides[0] = -1;
        GameView.difficulty = 0;
        GameController.setMode(9);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return GameController.mode == 9 && GameController.subStep == 3;
            }
        });
        int game = GameController.gameId;
        for (int i = 0; i < 16; i++) {
            GameState.ballPositions[i][0] = 1000 * i;
            GameState.ballPositions[i][1] = -7 - i;
            GameState.ballPositions[i][21] = i % 3;
        }
        GameState.power = 55;
        GameState.cueAngle = 1234;
        GameState.colours[0] = 1;
        GameState.colours[1] = 2;
        GameState.pottedCount = 2;
        GameState.pottedOrder[0] = 3;
        GameState.pottedOrder[1] = 9;
        GameState.breakShot = -1;
        GameState.gameBreak = 1;
        GameController.setMode(12);
        drive(idle);

        GameController.userId = 13;
        GameController.clearLastShot();
        GameController.setMode(11);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return GameController.subStep == 3;
            }
        });
        assertEquals(12, GameController.opponentId);
        int[] v = GameController.gameValues;
        assertEquals(12, v[0]);
        assertEquals(55, v[1]);
        assertEquals(1234, v[2]);
        assertEquals(2, v[7]);
        assertEquals(1, v[8]);
        assertEquals(-1, v[12]);
        assertEquals(1, v[11]);
        assertEquals(2, v[15]);
        assertEquals(9, GameController.ballCodes[1]);
        assertEquals(15000, GameController.ballPositions[45]);
        assertEquals(-22, GameController.ballPositions[46]);
        assertEquals(0, GameController.ballPositions[47]);
        GameController.setMode(11);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return (Integer) Emulator.field(GameController.class, "step") >= 10;
            }
        });
        assertEquals(0, GameController.subStep);

        GameState.turnOwner = 1;
        GameState.nextScene = 41;
        GameController.setMode(13);
        drive(idle);
        ask("get_current_games", 12);
        assertEquals(1, NetworkClient.getInt(row(game), 2));
        GameState.shotResult = 1;
        GameController.setMode(14);
        drive(idle);
        ask("get_current_games", 13);
        assertFalse(NetworkClient.hasField(row(game), 0));
        ask("get_current_games", 12);
        assertEquals(game, NetworkClient.getInt(row(game), 0));
    }

    /**
     * Earned badges are claimed one by one (mode 8) and come back as the user's when the online
     * lobby is entered again (mode 18, which goes on to the current games in mode 2).
     */
    @Test
    public void claimsBadges() throws Exception {
        login("333333333");
        GameView.newBadges[0] = 0;
        GameView.newBadges[1] = 44;
        GameView.newBadgeCount = 2;
        GameView.newBadgeIndex = 0;
        GameState.startScene = 41;
        GameController.setMode(8);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return GameView.newBadgeCount == 0;
            }
        });
        GameController.setMode(18);
        drive(new Emulator.Condition() {
            public boolean holds() {
                return GameController.mode == 2;
            }
        });
        assertTrue(GameView.badgesUnlocked[1]);
        assertTrue(GameView.badgesUnlocked[9]);
        assertFalse(GameView.badgesUnlocked[2]);
    }
}
