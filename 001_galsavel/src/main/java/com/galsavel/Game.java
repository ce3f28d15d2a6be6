package com.galsavel;

import com.galsavel.net.ObjectSyncSession;
import com.galsavel.utils.ImageMatrix;

/**
 * Holds the state of the game being played.
 */
public final class Game {
    /**
     * The round being played; a fresh one each round.
     */
    public static GameState state;

    /**
     * A new GameState is made each round by SyncListener.nextRound. session, recording and players
     * are static and outlive it.
     */
    public static final class GameState {
        /**
         * The session the game is shared over, or null for a local game.
         */
        public static ObjectSyncSession session;
        /**
         * True when terrain edits are recorded for the session.
         */
        public static boolean recording;
        /**
         * One entry a side: 1 when the phone plays that side, 0 when a person does.
         */
        public static int[] players = new int[2];

        public SkyScene world;
        public Stage stage = new Stage();
        /**
         * Counts the frames of the round.
         */
        public int frame;

        public static final class Stage {
            /**
             * App.matrices: [0] mine, [1] weapons, [2] disconnection mark, [3] bushes, [4] wind.
             */
            public static ImageMatrix[] sceneSprites;
            /**
             * App.moles: one 2x2 unit sheet a side.
             */
            public static ImageMatrix[] unitSprites;

            /**
             * Sized from players when the Stage is made, so players must be set before the
             * GameState is created.
             */
            public int[] scores = new int[players.length];
            /**
             * The side that fired the shot in play; its scores go to that side.
             */
            public int side;

            public final void addScore(int points) {
                // side must name the firing side first; an index past scores throws.
                scores[side] += points;
            }
        }
    }
}
