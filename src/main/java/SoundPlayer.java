/*
 * Plays sounds on one worker thread that sleeps on this object's monitor until play() posts an id
 * and notifies it. The worker takes the request and closes the current player under the lock, then
 * builds and starts the new player outside it, so loading never blocks callers. Afterwards it
 * keeps the player only if serial is unchanged and no newer request is waiting, otherwise it
 * closes it. start() must run once before anything plays; pause and resume act only on the kept
 * player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sound id from mmf/<id + 1>.mmf on its own thread, so creating a player never holds the
 * game loop; a sound that cannot be created or started is skipped.
 */
public final class SoundPlayer implements Runnable {
    public GameEngine game;
    public Player player;
    // -1 means nothing is waiting to be played
    public int pendingId = -1;
    /**
     * When true, setLoopCount(-1) repeats the sound without end.
     */
    public boolean pendingLoop;
    // Bumped by stopAll, so a player still being created when the sound was stopped is dropped.
    public int serial;

    public SoundPlayer(GameEngine game) {
        this.game = game;
    }

    public final void start() {
        new Thread(this).start();
    }

    // music loops
    public final void play(int id) {
        play(id, true);
    }

    /**
     * A request not yet taken by the worker is overwritten, so only the newest id plays.
     */
    public final synchronized void play(int id, boolean loop) {
        pendingId = id;
        pendingLoop = loop;
        notify();
    }

    public final synchronized void stopAll() {
        pendingId = -1;
        serial++;
        close();
    }

    public final synchronized void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public final synchronized void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    private void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final void run() {
        while (true) {
            int id;
            boolean loop;
            int mine;
            synchronized (this) {
                while (pendingId < 0) {
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                }
                id = pendingId;
                loop = pendingLoop;
                pendingId = -1;
                close();
                // serial is captured here so a stopAll while the player is being built can be
                // detected after.
                mine = serial;
            }
            Player p = null;
            try {
                InputStream in = MessageBox.openResource(getClass(), new StringBuffer().append("mmf/").append(id + 1).append(".mmf").toString());
                // A missing file gives a null stream, which createPlayer rejects with an exception
                // that the catch below handles.
                p = Manager.createPlayer(in, "audio/midi");
                if (loop) {
                    p.setLoopCount(-1);
                }
                p.start();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("sound ").append(id).append(" skipped").toString());
                if (p != null) {
                    p.close();
                }
                p = null;
            }
            synchronized (this) {
                // A stopAll or a newer play() during creation makes this player stale; it is
                // closed rather than kept, and the newer request is taken on the next loop.
                if (p != null && (mine != serial || pendingId >= 0)) {
                    p.close();
                } else if (p != null) {
                    player = p;
                }
            }
        }
    }
}
