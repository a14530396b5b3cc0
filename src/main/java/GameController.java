/**
 * Drives the client's conversation with a game server as a polled state machine. update is called
 * repeatedly, and the pair of mode (which sequence) and step (where in it) decides what each call
 * does. A step usually builds a request through NetworkClient.begin, put and send, and the
 * following step waits until NetworkClient.getState() returns 2 before reading the reply by group
 * and index. The request helpers, the reply readers (handleGameState, handleMatchSetup,
 * handleImageQueue) and the checksum share static fields such as userId, gameId, lastShotId,
 * gameValues and hashInput, so one mode field holds one sequence at a time, and switching goes
 * through setMode or resetState. Integrity keys come from computeChecksum over hashInput plus
 * fixed tables and passwordStatus.
 */
final class GameController {
    private GameController() {}

    /**
     * Replaces requestBuffer with a fresh StringBuffer; the field starts null, so this must run
     * before sendShot, mode 7 or mode 13 append to it.
     */
    public static void clearBuffer() {
        requestBuffer = new StringBuffer();
        requestBuffer.setLength(0);
    }

    /**
     * Checks for the given field index in group 0 of the last reply; readBytes and readInt below
     * pass group and index through unchanged.
     */
    public static boolean hasField(int index) {
        return NetworkClient.hasField(0, index);
    }

    public static byte[] readBytes(int group, int index) {
        return NetworkClient.getBytes(group, index);
    }

    public static int readInt(int group, int index) {
        return NetworkClient.getInt(group, index);
    }

    // Adler-32 style sum over the values, the salt, the extra key table and the password status.
    private static int computeChecksum(int[] values, int count, int[] extra, int extraCount, boolean includeExtra) {
        // The buffer is laid out as count values, then 16 salt entries, 16 extra entries and
        // passwordStatus, so limit is count + 33; for sendShot's 58 values that is 91, the
        // buffer's full size.
        int sumA = 1;
        int sumB = 0;
        int limit = count + 16 + 16;
        limit++;
        for (int i = 0; i < count; i++) {
            checksumBuffer[i] = values[i];
        }
        int offset = count;
        for (int i = 0; i < 16; i++) {
            checksumBuffer[i + offset] = saltTable[i];
        }
        offset += 16;
        for (int i = 0; i < 16; i++) {
            checksumBuffer[i + offset] = extra[i];
        }
        offset += 16;
        checksumBuffer[offset] = passwordStatus;
        // Each entry is folded in as four bytes, high byte first, after negatives are made
        // positive in the buffer copy (the caller's array is not changed). Example from the start:
        // the value 0x01020304 gives a1=2, b1=2, a2=4, b2=6, a3=7, b3=13, then sumA=11 and
        // sumB=24.
        for (int i = 0; i < limit; i++) {
            if (checksumBuffer[i] < 0) {
                checksumBuffer[i] = -checksumBuffer[i];
            }
            int a1 = sumA + (checksumBuffer[i] >> 24);
            int b1 = sumB + a1;
            int a2 = a1 + (checksumBuffer[i] >> 16 & 0xff);
            int b2 = b1 + a2;
            int a3 = a2 + (checksumBuffer[i] >> 8 & 0xff);
            int b3 = b2 + a3;
            sumA = a3 + (checksumBuffer[i] & 0xff);
            sumB = b3 + sumA;
        }
        // The modulus is applied once at the end, and the sums are packed with sumB in the high 16
        // bits and sumA in the low 16, so sumA=11 and sumB=24 give 24<<16|11 = 1572875.
        int lowSum = sumA % 65521;
        return sumB % 65521 << 16 | lowSum;
    }

    /**
     * Returns the first group among 0..39 whose field 0 is null, or 40 when all are present; the
     * cap of 40 matches the length of friendIds.
     */
    public static int rowCount(int unused) {
        int slot;
        for (slot = 0; slot < 40; slot++) {
            if (NetworkClient.getBytes(slot, 0) == null) {
                return slot;
            }
        }
        return slot;
    }

    /**
     * Asks for the latest shot of the game; handleGameState reads the reply.
     */
    private static boolean requestGameState(int gameId) {
        NetworkClient.begin(null);
        NetworkClient.put("action", "get_game_state");
        NetworkClient.put("game_id", gameId);
        return NetworkClient.send();
    }

    /**
     * Asks for the game's player and style data; handleMatchSetup reads the reply.
     */
    private static boolean requestGameInfo(int gameId, int userId) {
        NetworkClient.begin(null);
        NetworkClient.put("action", "get_game_info");
        NetworkClient.put("game_id", gameId);
        NetworkClient.put("user_id", userId);
        return NetworkClient.send();
    }

    private static boolean sendShot() {
        // hashInput layout for the shot key: 0 game, 1 user, 2-7 shot parameters, 8-9 colours,
        // then 10-57 three position values per ball; 10 + 16*3 = 58 is the count passed to
        // computeChecksum.
        hashInput[0] = gameId;
        hashInput[1] = userId;
        hashInput[2] = GameState.power;
        hashInput[3] = GameState.sideSpin;
        hashInput[4] = GameState.topSpin;
        hashInput[5] = GameState.swerve;
        hashInput[6] = GameState.jump;
        hashInput[7] = GameState.cueAngle;
        // colours[0] goes in slot 8 only when isFirstPlayer; otherwise the pair is swapped. The
        // same order is used for the p1_colour and p2_colour fields below, so the key and the
        // fields agree.
        if (isFirstPlayer) {
            hashInput[8] = GameState.colours[0];
            hashInput[9] = GameState.colours[1];
        } else {
            hashInput[8] = GameState.colours[1];
            hashInput[9] = GameState.colours[0];
        }
        for (int i = 0; i < 16; i++) {
            hashInput[10 + i * 3] = GameState.ballPositions[i][0];
            hashInput[10 + i * 3 + 1] = GameState.ballPositions[i][1];
            hashInput[10 + i * 3 + 2] = GameState.ballPositions[i][21];
        }
        // The key is computed before the request is built and covers the ids, shot parameters,
        // colours and positions sent below, so a change to those fields must be made in hashInput
        // too.
        int key = computeChecksum(hashInput, 58, keyTable, 16, true);
        NetworkClient.begin(null);
        NetworkClient.put("action", "send_shot");
        NetworkClient.put("game_id", gameId);
        NetworkClient.put("user_id", userId);
        // Balls go out as one comma-separated list of 48 numbers, ball by ball in the same
        // three-value order as hashInput, with no trailing comma.
        requestBuffer.setLength(0);
        for (int i = 0; i < 16; i++) {
            requestBuffer.append(GameState.ballPositions[i][0]);
            requestBuffer.append(',');
            requestBuffer.append(GameState.ballPositions[i][1]);
            requestBuffer.append(',');
            requestBuffer.append(GameState.ballPositions[i][21]);
            if (i < 15) {
                requestBuffer.append(',');
            }
        }
        NetworkClient.put("balls", requestBuffer.toString());
        if (isFirstPlayer) {
            NetworkClient.put("p1_colour", GameState.colours[0]);
            NetworkClient.put("p2_colour", GameState.colours[1]);
        } else {
            NetworkClient.put("p1_colour", GameState.colours[1]);
            NetworkClient.put("p2_colour", GameState.colours[0]);
        }
        NetworkClient.put("power", GameState.power);
        NetworkClient.put("cue_angle", GameState.cueAngle);
        NetworkClient.put("side_spin", GameState.sideSpin);
        NetworkClient.put("top_spin", GameState.topSpin);
        NetworkClient.put("swerve", GameState.swerve);
        NetworkClient.put("jump", GameState.jump);
        NetworkClient.put("free_shot", GameState.freeShot);
        NetworkClient.put("free_shot_count", GameState.freeShotCount);
        requestBuffer.setLength(0);
        // Potted balls are joined the same way; with pottedCount 0 the field is an empty string.
        for (int i = 0; i < GameState.pottedCount; i++) {
            requestBuffer.append(GameState.pottedOrder[i]);
            if (i < GameState.pottedCount - 1) {
                requestBuffer.append(',');
            }
        }
        NetworkClient.put("order_potted", requestBuffer.toString());
        NetworkClient.put("game_break", GameState.gameBreak);
        NetworkClient.put("break_shot", GameState.breakShot);
        NetworkClient.put("pushout", GameState.pushout);
        NetworkClient.put("nomination", 0);
        NetworkClient.put("physics", 2);
        NetworkClient.put("key", key);
        return NetworkClient.send();
    }

    private static boolean requestCurrentGames() {
        NetworkClient.begin(null);
        NetworkClient.put("action", "get_current_games");
        NetworkClient.put("user_id", userId);
        return NetworkClient.send();
    }

    /**
     * The key is computed from the argument, while user_id carries the static field; every caller
     * in update passes userId, so both are the same.
     */
    private static boolean requestFriends(int userId) {
        NetworkClient.begin(null);
        hashInput[0] = userId;
        NetworkClient.put("key", computeChecksum(hashInput, 1, keyTable, 16, true));
        NetworkClient.put("action", "get_friends");
        NetworkClient.put("user_id", GameController.userId);
        return NetworkClient.send();
    }

    private static boolean requestAvatar(int userId) {
        // Remembers whose avatar was requested; mode 7 step 3 uses it to pick the avatar slot.
        // Unlike the other requests, no action field is sent.
        pendingUserId = userId;
        NetworkClient.begin(null);
        NetworkClient.put("size", 25);
        NetworkClient.put("user_id", userId);
        NetworkClient.put("size2", 60);
        return NetworkClient.send();
    }

    private static boolean requestBadges(int userId) {
        NetworkClient.begin(null);
        NetworkClient.put("action", "get_badges");
        NetworkClient.put("user_id", userId);
        return NetworkClient.send();
    }

    public static boolean sendOnlinePing(int userId, int gameId) {
        // Sends only while idle (mode 0) and at most once per 7000 ms of GameCanvas.elapsedMillis;
        // otherwise it returns false without touching NetworkClient.
        if (mode == 0 && GameState.onlineUntil < GameCanvas.elapsedMillis()) {
            GameState.onlineUntil = GameCanvas.elapsedMillis() + 7000;
            NetworkClient.begin(null);
            NetworkClient.put("action", "send_online");
            NetworkClient.put("user_id", userId);
            NetworkClient.put("game_id", gameId);
            return NetworkClient.send();
        }
        return false;
    }

    /**
     * Unthrottled variant used near the end of the list sequences; it sends no game_id.
     */
    public static boolean sendPresence(int userId) {
        NetworkClient.begin(null);
        NetworkClient.put("action", "send_online");
        NetworkClient.put("user_id", userId);
        return NetworkClient.send();
    }

    private static void handleMatchSetup() {
        // Does nothing until the reply is in (state 2), so update keeps calling it at the same
        // step.
        if (NetworkClient.getState() == 2) {
            // An empty first row sends the client idle and to scene 40.
            if (NetworkClient.getBytes(0, 0) == null) {
                setMode(0);
                GameView.changeScene(40, true, true);
                return;
            }
            // If row 0 field 1 is another user, this client is the second player: the opponent is
            // that row's user, and gameValues[7] and [8] (filled from groups 8 and 9 by
            // handleGameState) are swapped.
            if (userId != NetworkClient.getInt(0, 1)) {
                int swap = gameValues[7];
                gameValues[7] = gameValues[8];
                gameValues[8] = swap;
                opponentId = NetworkClient.getInt(0, 1);
                isFirstPlayer = false;
            } else {
                opponentId = NetworkClient.getInt(1, 1);
                isFirstPlayer = true;
            }
            // Maps the server value to GameView.difficulty: 0 to 1, 1 to 0, 2 to 2; any other
            // value leaves difficulty unchanged. This is the inverse of the style mapping in mode
            // 9 step 2.
            switch (NetworkClient.getInt(0, 3)) {
                case 0: 
                    GameView.difficulty = 1;
                    break;
                case 1: 
                    GameView.difficulty = 0;
                    break;
                case 2: 
                    GameView.difficulty = 2;
                    break;
            }
            GameState.classType = GameView.difficulty;
            // subStep becomes 3 and step moves on to the sequence's next step, which either starts
            // the game or is a step with no case.
            subStep = 3;
            step++;
        }
    }

    private static void handleGameState() {
        // Acts only once the reply is in; a null first field sends the client idle and to scene
        // 23.
        if (NetworkClient.getState() == 2) {
            byte[] bytes = NetworkClient.getBytes(0, 0);
            if (bytes == null) {
                setMode(0);
                GameState.enterScene(23);
                return;
            }
            int j;
            // Compares the leading bytes of the first field with noneMarker. j reaches the marker
            // length only when the field is at least that long and starts with those bytes, and in
            // that case parsing is skipped and noShotYet is set.
            for (j = 0; j < bytes.length && j < noneMarker.length && bytes[j] == noneMarker[j]; j++) {}
            if (j == noneMarker.length) {
                noShotYet = true;
                step++;
                return;
            }
            noShotYet = false;
            long shotId;
            // A shot id equal to lastShotId means nothing new, for example the shot this client
            // just sent in mode 12 or 17. Step 10 then, in modes 4 and 11, waits 4000 ms and polls
            // again from step 0.
            if ((shotId = NetworkClient.getLong(0, 0)) == lastShotId) {
                step = 10;
                return;
            }
            lastShotId = shotId;
            // gameValues slots 0-8 come from field 0 of groups 1-9.
            gameValues[0] = NetworkClient.getInt(1, 0);
            gameValues[1] = NetworkClient.getInt(2, 0);
            gameValues[2] = NetworkClient.getInt(3, 0);
            gameValues[3] = NetworkClient.getInt(4, 0);
            gameValues[4] = NetworkClient.getInt(5, 0);
            gameValues[5] = NetworkClient.getInt(6, 0);
            gameValues[6] = NetworkClient.getInt(7, 0);
            gameValues[7] = NetworkClient.getInt(8, 0);
            gameValues[8] = NetworkClient.getInt(9, 0);
            // Group 10 holds 48 ints, three per ball, copied flat so ball i sits at indices 3i to
            // 3i+2; ball 5, for instance, lands at 15, 16 and 17.
            for (int i = 0; i < 16; i++) {
                ballPositions[i * 3] = NetworkClient.getInt(10, i * 3);
                ballPositions[i * 3 + 1] = NetworkClient.getInt(10, i * 3 + 1);
                ballPositions[i * 3 + 2] = NetworkClient.getInt(10, i * 3 + 2);
            }
            gameValues[9] = NetworkClient.getInt(11, 0);
            gameValues[10] = NetworkClient.getInt(12, 0);
            int count;
            // Reads up to 16 codes from group 14 and stops at the first missing index; the count
            // goes to gameValues[15] because the array may be only partly filled.
            for (count = 0; count < 16 && NetworkClient.hasField(14, count); count++) {
                ballCodes[count] = NetworkClient.getInt(14, count);
            }
            gameValues[15] = count;
            // The remaining values go from groups 15, 16, 17 and 19 into gameValues[11] to [14].
            gameValues[11] = NetworkClient.getInt(15, 0);
            gameValues[12] = NetworkClient.getInt(16, 0);
            gameValues[13] = NetworkClient.getInt(17, 0);
            gameValues[14] = NetworkClient.getInt(19, 0);
            step++;
        }
    }

    // -1991225785 is the PNG signature; otherwise the first four bytes give the length of the first image.
    public static ParsedResponse parseResponse(byte[] data, int length, int slot) {
        // An empty reply yields null; otherwise the header is read big-endian from the first four
        // bytes, so the length must be at least 4. Example without the signature: header 100 and
        // length 300 return the image at offsets 4-103 and store the one at 104-299 (length 196)
        // in GameView.avatars[slot]. With the signature the whole buffer is one image, and
        // avatars[slot] is left as it was.
        if (length == 0) {
            return null;
        }
        int headerLength;
        if ((headerLength = ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF)) != -1991225785) {
            GameView.avatars[slot] = ParsedResponse.parse(data, headerLength + 4, length - (headerLength + 4));
            return ParsedResponse.parse(data, 4, headerLength);
        }
        return ParsedResponse.parse(data, 0, length);
    }

    private static void handleImageQueue() {
        // Walks GameView.friendIds from friendIdCursor one avatar at a time, with listBusy marking
        // a request in flight. When the list is empty or finished it advances step, which in modes
        // 2 and 3 moves on to sendPresence.
        if (GameView.friendIdCount <= 0 || GameView.friendIdCursor >= GameView.friendIdCount) {
            step++;
            return;
        }
        if (!GameView.listBusy) {
            // Ids that already have a cached avatar are skipped without a request, one per call.
            if (GameView.findAvatar(GameView.friendIds[GameView.friendIdCursor]) < 0) {
                requestAvatar(GameView.friendIds[GameView.friendIdCursor]);
                GameView.listBusy = true;
                return;
            }
            GameView.friendIdCursor++;
            return;
        }
        if (NetworkClient.getState() == 2) {
            // An empty body still ends the request: the cursor moves on and no slot is used. A
            // non-empty body is parsed into the next slot at avatarCount.
            if (NetworkClient.getLength() != 0) {
                int slot = GameView.avatarCount;
                byte[] responseBody = NetworkClient.getResponseBody();
                int length = NetworkClient.getLength();
                GameView.cachedAvatars[slot] = parseResponse(responseBody, length, slot);
                GameView.avatarIds[GameView.avatarCount] = GameView.friendIds[GameView.friendIdCursor];
                GameView.avatarCount++;
                // The raw reply for this client's own user is also kept in ImageCache under
                // facebook_image.
                if (GameView.friendIds[GameView.friendIdCursor] == userId) {
                    ImageCache.store("facebook_image", NetworkClient.getResponseBody(), NetworkClient.getLength());
                }
            }
            GameView.listBusy = false;
            GameView.friendIdCursor++;
            GameView.redrawCount = 1;
        }
    }

    /**
     * Starts a sequence from its first step; unlike resetFlow it also clears subStep.
     */
    public static void setMode(int newMode) {
        step = 0;
        mode = newMode;
        subStep = 0;
    }

    /**
     * Returns to idle mode 0 with both step counters cleared.
     */
    private static void resetState() {
        mode = 0;
        step = 0;
        subStep = 0;
    }

    public static void clearLastShot() {
        // -1 marks that no shot has been seen, so the next fetched shot counts as new.
        lastShotId = -1L;
    }

    public static void resetFlow() {
        // Leaves subStep as it is.
        step = 0;
        mode = 0;
    }

    public static void update() {
        // Each call runs at most one step of the current mode and returns; steps that wait on
        // NetworkClient leave step unchanged until state 2 is reported. Mode 0 is idle.
        switch (mode) {
            case 0: 
                break;
            case 1: 
                // Fetches badges, then setMode(16) loads friends, which in turn hands over to mode
                // 2 for the game list.
                switch (step) {
                    case 0: 
                        requestBadges(userId);
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            GameView.refreshBadges();
                            setMode(16);
                        }
                        break;
                }
                break;
            case 2: 
                // Current games list: load the entries, show scene 25, fetch missing avatars,
                // announce presence, then go idle.
                switch (step) {
                    case 0: 
                        requestCurrentGames();
                        GameView.listCursor = 0;
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            GameView.loadEntries(true);
                            step = 2;
                        }
                        break;
                    case 2: 
                        GameView.changeScene(25, true, true);
                        step = 3;
                        break;
                    case 3: 
                        handleImageQueue();
                        break;
                    case 4: 
                        sendPresence(userId);
                        step++;
                        break;
                    case 5: 
                        resetState();
                        break;
                }
                break;
            case 3: 
                // Friends list: the same shape as mode 2, but the scene is shown as soon as the
                // list arrives, before the avatars load.
                switch (step) {
                    case 0: 
                        requestFriends(userId);
                        GameView.listCursor = 0;
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            step = 2;
                            GameView.loadFriends(true);
                            GameView.changeScene(26, true, false);
                        }
                        break;
                    case 2: 
                        handleImageQueue();
                        break;
                    case 3: 
                        sendPresence(userId);
                        step++;
                        break;
                    case 4: 
                        resetState();
                        break;
                }
                break;
            case 4: 
                // Polls for a game with a request that has no action field. A positive first int
                // becomes gameId, and field 1 is stored in gameValues[11]; otherwise step 10 waits
                // 4000 ms and step 0 asks again.
                switch (step) {
                    case 0: 
                        NetworkClient.begin(null);
                        NetworkClient.put("user_id", userId);
                        NetworkClient.put("raw", 0);
                        NetworkClient.send();
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            if ((gameId = NetworkClient.getInt(0, 0)) > 0) {
                                gameValues[11] = NetworkClient.getInt(0, 1);
                                step = 2;
                            } else {
                                step = 10;
                            }
                        }
                        break;
                    case 2: 
                        requestGameState(gameId);
                        step = 3;
                        break;
                    case 3: 
                        handleGameState();
                        break;
                    case 4: 
                        requestGameInfo(gameId, userId);
                        step = 5;
                        break;
                    case 5: 
                        handleMatchSetup();
                        break;
                    // Step reached after handleMatchSetup; mode 4 stays here until something else
                    // calls setMode.
                    case 6: 
                        break;
                    case 10: 
                        deadline = GameCanvas.elapsedMillis() + 4000;
                        step = 11;
                        break;
                    case 11: 
                        if (deadline < GameCanvas.elapsedMillis()) {
                            step = 0;
                        }
                        break;
                }
                break;
            case 5: 
                // Starts the invited game once; step 1 has no case, so later calls do nothing.
                switch (step) {
                    case 0: 
                        GameView.startInvitedGame();
                        step = 1;
                        break;
                }
                break;
            case 6: 
                // Abandons the game selected at GameView.listCursor, with a key over user and game
                // id; once the reply arrives, mode 2 reloads the list.
                switch (step) {
                    case 0: 
                        step = 1;
                        int user = userId;
                        int game = GameView.entryIds[GameView.listCursor];
                        hashInput[0] = user;
                        hashInput[1] = game;
                        int key = computeChecksum(hashInput, 2, keyTable, 16, true);
                        NetworkClient.begin(null);
                        NetworkClient.put("action", "abandon_game");
                        NetworkClient.put("user_id", user);
                        NetworkClient.put("game_id", game);
                        NetworkClient.put("key", key);
                        NetworkClient.send();
                        GameView.changeScene(32, true, false);
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            resetState();
                            setMode(2);
                        }
                        break;
                }
                break;
            case 7: 
                switch (step) {
                    // Logs in by code: each of the nine digits becomes a character by adding 48,
                    // so the digits 4, 0, 7 begin the text "407", which assumes each digit is 0-9.
                    // Here the key field carries the code itself, not a checksum.
                    case 0: 
                        step = 1;
                        int[] digits = GameView.codeDigits;
                        NetworkClient.begin(null);
                        NetworkClient.put("action", "get_user_id_password");
                        requestBuffer.setLength(0);
                        for (int i = 0; i < 9; i++) {
                            requestBuffer.append((char) (digits[i] + 48));
                        }
                        NetworkClient.put("key", requestBuffer.toString());
                        NetworkClient.send();
                        break;
                    case 1: 
                        // An empty reply shows scene 41 and leaves step at 1.
                        if (NetworkClient.getState() == 2) {
                            if (NetworkClient.getLength() == 0) {
                                GameView.changeScene(41, false, false);
                                return;
                            }
                            // If another account was logged in, its cached image is removed and
                            // its avatar ids are zeroed, so they no longer match any user.
                            if (userId > 0) {
                                ImageCache.remove("facebook_image");
                                for (int i = 0; i < GameView.avatarCount; i++) {
                                    if (GameView.avatarIds[i] == userId) {
                                        GameView.avatarIds[i] = 0;
                                    }
                                }
                            }
                            userId = NetworkClient.getInt(0, 0);
                            // The new password is the first 20 bytes of group 0 field 1, copied
                            // into the fixed 20-byte array and then saved.
                            System.arraycopy(NetworkClient.getBytes(0, 1), 0, password, 0, 20);
                            GameView.saveSettings();
                            step = 2;
                        }
                        break;
                    case 2: 
                        requestAvatar(userId);
                        step = 3;
                        break;
                    case 3: 
                        if (NetworkClient.getState() == 2) {
                            if (NetworkClient.getLength() != 0) {
                                int slot;
                                // Reuses the slot that already holds pendingUserId, or appends a
                                // new one when none matches.
                                for (slot = 0; slot < GameView.avatarCount && GameView.avatarIds[slot] != pendingUserId; slot++) {}
                                if (slot == GameView.avatarCount) {
                                    GameView.avatarCount++;
                                }
                                GameView.cachedAvatars[slot] = parseResponse(NetworkClient.getResponseBody(), NetworkClient.getLength(), slot);
                                GameView.avatarIds[slot] = pendingUserId;
                                if (pendingUserId == userId) {
                                    ImageCache.store("facebook_image", NetworkClient.getResponseBody(), NetworkClient.getLength());
                                }
                            }
                            resetState();
                            GameView.saveSettings();
                            // passwordStatus goes back to 0; it is the final entry of every
                            // computeChecksum call.
                            passwordStatus = 0;
                            GameView.changeScene(33, false, false);
                        }
                        break;
                }
                break;
            case 8: 
                // Claims badges one per request from GameView.newBadges, returning to step 0 until
                // newBadgeIndex reaches newBadgeCount. After the last one the counters are cleared
                // and the game returns to GameState.startScene. Each request also carries
                // lastShotId.
                switch (step) {
                    case 0: 
                        step = 1;
                        int badge = GameView.newBadges[GameView.newBadgeIndex];
                        hashInput[0] = userId;
                        hashInput[1] = badge;
                        int key = computeChecksum(hashInput, 2, keyTable, 16, true);
                        NetworkClient.begin(null);
                        NetworkClient.put("action", "claim_badge");
                        NetworkClient.put("shot_id", lastShotId);
                        NetworkClient.put("user_id", userId);
                        NetworkClient.put("badge_id", badge);
                        NetworkClient.put("key", key);
                        NetworkClient.send();
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            if (++GameView.newBadgeIndex < GameView.newBadgeCount) {
                                step = 0;
                                return;
                            }
                            step++;
                            GameView.newBadgeIndex = 0;
                            GameView.newBadgeCount = 0;
                            GameCanvas.setSubState(6);
                            GameView.changeScene(0, true, false);
                            GameState.enterScene(GameState.startScene);
                        }
                        break;
                }
                break;
            case 9: 
                // Creating a match: when the selected friend side is not -1 and GameView.mode is
                // 1, the current games are fetched first to check that opponentId appears in
                // column 6 of some row; otherwise creation starts directly.
                switch (step) {
                    case 0: 
                        if (GameView.friendSides[GameView.listCursor] != -1 && GameView.mode == 1) {
                            requestCurrentGames();
                            step = 1;
                        } else {
                            step = 2;
                        }
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            for (int i = 0; i < rowCount(40); i++) {
                                if (NetworkClient.getInt(i, 6) == opponentId) {
                                    step = 2;
                                    break;
                                }
                            }
                            // If step is still 1, no row held the opponent, so the client goes
                            // idle and shows scene 40.
                            if (step == 1) {
                                setMode(0);
                                GameView.changeScene(40, true, true);
                            }
                        }
                        break;
                    case 2: 
                        {
                            int style;
                            // Style mapping: difficulty 0 sends 1, 2 sends 2 and anything else
                            // sends 0, so a round trip through handleMatchSetup restores the same
                            // difficulty (0 to 1 to 0).
                            switch (GameView.difficulty) {
                                case 0: {
                                    style = 1;
                                    break;
                                }
                                case 2: {
                                    style = 2;
                                    break;
                                }
                                default: {
                                    style = 0;
                                }
                            }
                            // Clearing lastShotId before the new game makes the first fetched shot
                            // count as new.
                            lastShotId = -1L;
                            step = 3;
                            NetworkClient.begin(null);
                            NetworkClient.put("action", "create_match");
                            NetworkClient.put("user_id", userId);
                            NetworkClient.put("other_id", opponentId);
                            NetworkClient.put("style", style);
                            NetworkClient.send();
                            GameView.applyGameSettings();
                            if (GameView.mode == 1) {
                                GameView.changeScene(32, true, false);
                            } else {
                                GameView.changeScene(32, true, false);
                            }
                            break;
                        }
                    case 3: 
                        if (NetworkClient.getState() == 2) {
                            // The reply's first int is the new game id; steps 4-7 then load its
                            // state and players, and step 8 starts the game.
                            gameId = NetworkClient.getInt(0, 0);
                            GameView.changeScene(32, true, false);
                            step++;
                        }
                        break;
                    case 4: 
                        requestGameState(gameId);
                        step = 5;
                        break;
                    case 5: 
                        handleGameState();
                        break;
                    case 6: 
                        requestGameInfo(gameId, userId);
                        step = 7;
                        break;
                    case 7: 
                        handleMatchSetup();
                        break;
                    case 8: 
                        step++;
                        GameView.startInvitedGame();
                        break;
                }
                break;
            case 10: 
                // Resumes gameId: checks that it is still listed in column 0 of the current games,
                // then loads its state and players and starts it.
                switch (step) {
                    case 0: 
                        requestCurrentGames();
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            for (int i = 0; i < rowCount(40); i++) {
                                if (NetworkClient.getInt(i, 0) == gameId) {
                                    step = 2;
                                    break;
                                }
                            }
                            // If step is still 1, gameId was not listed, so the client goes idle
                            // and shows scene 40.
                            if (step == 1) {
                                setMode(0);
                                GameView.changeScene(40, true, true);
                            }
                        }
                        break;
                    case 2: 
                        requestGameState(gameId);
                        step = 3;
                        break;
                    case 3: 
                        handleGameState();
                        break;
                    case 4: 
                        requestGameInfo(gameId, userId);
                        step = 5;
                        break;
                    case 5: 
                        handleMatchSetup();
                        break;
                    case 6: 
                        step++;
                        GameView.startInvitedGame();
                        break;
                }
                break;
            case 11: 
                // Reloads the state of gameId. Both a new shot and none yet advance to step 2 for
                // player info; handleMatchSetup then moves to step 4, which has no case here, so
                // the mode rests there. A repeated shot id leads to step 10, a 4000 ms wait before
                // step 0 fetches again.
                switch (step) {
                    case 0: 
                        requestGameState(gameId);
                        step = 1;
                        break;
                    case 1: 
                        handleGameState();
                        break;
                    case 2: 
                        requestGameInfo(gameId, userId);
                        step = 3;
                        break;
                    case 3: 
                        handleMatchSetup();
                        break;
                    case 10: 
                        deadline = GameCanvas.elapsedMillis() + 4000;
                        step = 11;
                        break;
                    case 11: 
                        if (deadline < GameCanvas.elapsedMillis()) {
                            step = 0;
                        }
                        break;
                }
                break;
            case 12: 
                // Sends the shot only when NetworkClient reports state 0. The reply's shot id is
                // saved in lastShotId, so later polling treats this client's own shot as already
                // seen.
                switch (step) {
                    case 0: 
                        if (NetworkClient.getState() == 0) {
                            sendShot();
                            // This combination of match phase, break shot and shot type enters
                            // scene 40 instead of the waiting state.
                            if (GameState.matchPhase == 5 && GameState.breakShot == -1 && GameState.shotType == 4) {
                                GameState.enterScene(40);
                            } else {
                                GameState.setWaiting(true);
                            }
                            step = 1;
                        }
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            lastShotId = NetworkClient.getLong(0, 0);
                            step = 2;
                        }
                        break;
                    case 2: 
                        resetState();
                        break;
                }
                break;
            case 13: 
                // Passes the turn: hashInput[1] is this user when GameState.turnOwner is 0 and the
                // opponent otherwise, and it is also sent as next_user_id. The key covers the
                // game, the next player and 12 stats, 14 values in all.
                switch (step) {
                    case 0: 
                        if (NetworkClient.getState() == 0) {
                            hashInput[0] = gameId;
                            if (GameState.turnOwner == 0) {
                                hashInput[1] = userId;
                            } else {
                                hashInput[1] = opponentId;
                            }
                            for (int i = 0; i < 12; i++) {
                                hashInput[i + 2] = GameState.playerStats[i];
                            }
                            int key = computeChecksum(hashInput, 14, keyTable, 16, true);
                            NetworkClient.begin(null);
                            NetworkClient.put("action", "send_next_player");
                            NetworkClient.put("game_id", gameId);
                            NetworkClient.put("next_user_id", hashInput[1]);
                            NetworkClient.put("user_id", userId);
                            requestBuffer.setLength(0);
                            for (int i = 0; i < 12; i++) {
                                requestBuffer.append(GameState.playerStats[i]);
                                if (i < 11) {
                                    requestBuffer.append(',');
                                }
                            }
                            NetworkClient.put("stats", requestBuffer.toString());
                            NetworkClient.put("key", key);
                            NetworkClient.send();
                            GameState.enterScene(GameState.nextScene);
                            // When badges are pending, scene 43 is entered after the next scene.
                            if (GameView.newBadgeCount > 0) {
                                GameState.enterScene(43);
                            }
                            step++;
                        }
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            step = 2;
                        }
                        break;
                    case 2: 
                        resetState();
                        break;
                }
                break;
            case 14: 
                // Reports the result; this key uses resultKeyTable instead of keyTable.
                switch (step) {
                    case 0: 
                        int result = GameState.shotResult;
                        hashInput[0] = gameId;
                        hashInput[1] = userId;
                        hashInput[2] = result;
                        int key = computeChecksum(hashInput, 3, resultKeyTable, 16, true);
                        NetworkClient.begin(null);
                        NetworkClient.put("action", "send_result");
                        NetworkClient.put("game_id", gameId);
                        NetworkClient.put("user_id", userId);
                        NetworkClient.put("result", result);
                        NetworkClient.put("key", key);
                        NetworkClient.send();
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            step = 2;
                        }
                        break;
                    case 2: 
                        resetState();
                        break;
                }
                break;
            case 16: 
                // Stores up to 40 friend ids from the reply rows, with friendCount holding how
                // many, then moves to mode 2.
                switch (step) {
                    case 0: 
                        requestFriends(userId);
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            friendCount = rowCount(40);
                            for (int i = 0; i < friendCount; i++) {
                                friendIds[i] = NetworkClient.getInt(i, 0);
                            }
                            step = 2;
                        }
                        break;
                    case 2: 
                        setMode(2);
                        break;
                }
                break;
            case 17: 
                // Works like mode 12, but sends at once, without waiting for state 0 or changing
                // scene.
                switch (step) {
                    case 0: 
                        sendShot();
                        step = 1;
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            lastShotId = NetworkClient.getLong(0, 0);
                            step = 2;
                        }
                        break;
                    case 2: 
                        resetState();
                        break;
                }
                break;
            case 18: 
                // Validates the saved password; with no user yet, it goes idle to scene 38. A
                // status of 0 sets passwordValid and also goes to scene 38. Any other status stays
                // in passwordStatus, and the sequence loads badges, then friends, then hands over
                // to mode 2.
                switch (step) {
                    case 0: 
                        if (userId > 0) {
                            passwordValid = false;
                            NetworkClient.begin(null);
                            NetworkClient.put("action", "validate_user_password");
                            NetworkClient.put("user_id", userId);
                            NetworkClient.put("password", password);
                            NetworkClient.send();
                            step = 1;
                        } else {
                            resetState();
                            GameView.changeScene(38, true, true);
                        }
                        break;
                    case 1: 
                        if (NetworkClient.getState() == 2) {
                            if ((passwordStatus = NetworkClient.getInt(0, 0)) == 0) {
                                resetState();
                                passwordValid = true;
                                GameView.changeScene(38, true, true);
                            } else {
                                step = 2;
                            }
                        }
                        break;
                    case 2: 
                        requestBadges(userId);
                        step = 3;
                        break;
                    case 3: 
                        if (NetworkClient.getState() == 2) {
                            GameView.refreshBadges();
                            step = 4;
                        }
                        break;
                    case 4: 
                        requestFriends(userId);
                        step = 5;
                        break;
                    case 5: 
                        if (NetworkClient.getState() == 2) {
                            friendCount = rowCount(40);
                            for (int i = 0; i < friendCount; i++) {
                                friendIds[i] = NetworkClient.getInt(i, 0);
                            }
                            step = 6;
                        }
                        break;
                    case 6: 
                        resetState();
                        setMode(2);
                        break;
                }
                break;
        }
    }

    /**
     * True only in the modes that send shot or turn data: 12, 13 and 17.
     */
    public static boolean isWaitingMode() {
        switch (mode) {
            case 12: 
            case 13: 
            case 17: {
                return true;
            }
        }
        return false;
    }

    private static final byte[] noneMarker;

    static {
        // Byte prefix that handleGameState compares with the first reply field to detect a game
        // with no shot yet.
        noneMarker = new byte[]{110, 111, 110, 101};
    }

    // Placeholder values; the real request salt must be supplied.
    private static final int[] saltTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Placeholder values; the real request key must be supplied.
    private static final int[] keyTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Placeholder values; the real result key must be supplied.
    private static final int[] resultKeyTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Selects the sequence update runs; 0 is idle and the other values match the cases in update.
     */
    public static int mode = 0;

    /**
     * Position within the current mode; most sequences alternate a send step and a wait step.
     */
    private static int step;

    /**
     * Set to 3 by handleMatchSetup and cleared by setMode and resetState.
     */
    public static int subStep = 0;

    /**
     * Filled from group 14 by handleGameState; only the first gameValues[15] entries come from the
     * latest reply.
     */
    public static int[] ballCodes = new int[16];

    /**
     * Values from the latest game state: 0-8 from groups 1-9, 9-10 from 11-12, 11-14 from 15, 16,
     * 17 and 19, and 15 the ball code count. Mode 4 also writes index 11, and handleMatchSetup may
     * swap 7 and 8.
     */
    public static int[] gameValues = new int[16];

    /**
     * Three ints per ball for 16 balls, stored flat.
     */
    public static int[] ballPositions = new int[48];

    /**
     * Sized for the largest checksum: 58 values + 16 + 16 + passwordStatus = 91.
     */
    private static int[] checksumBuffer = new int[91];

    /**
     * Scratch input for computeChecksum, shared by every keyed request; its 58 slots fit sendShot,
     * the largest.
     */
    private static int[] hashInput = new int[58];

    /**
     * The elapsedMillis value after which step 11 in modes 4 and 11 returns to step 0.
     */
    public static int deadline;

    /**
     * Status from password validation, also the final value in every checksum.
     */
    public static int passwordStatus = 0;

    public static boolean passwordValid = false;

    public static int userId;

    /**
     * The 20-byte password as received at login and sent for validation.
     */
    public static byte[] password = new byte[20];

    public static int gameId;

    /**
     * Id of the last shot fetched or sent; -1 means none.
     */
    private static long lastShotId;

    public static boolean noShotYet;

    /**
     * True when row 0 of the game info belongs to this client.
     */
    public static boolean isFirstPlayer;

    public static int opponentId;

    public static int[] friendIds = new int[40];

    /**
     * -1 until the first friends reply is parsed.
     */
    public static int friendCount = -1;

    private static int pendingUserId;

    /**
     * Shared builder for comma-joined request fields; null until clearBuffer runs.
     */
    private static StringBuffer requestBuffer;
}
