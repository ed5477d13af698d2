/*
 * Collects figures for the current run and overall peaks, and writes them into screen variables.
 * begin clears everything and turns on peak tracking. startRun and stopRun bracket one run, and
 * step adds time only while a run is open. recordX, recordY and recordZ update the per-run maxima
 * and, while active, the overall peaks. stopRun counts the lap, measures its duration from the
 * controller's effect length and keeps a text snapshot. publish formats each value for its node,
 * writing only the nodes the screen config names. Instances are pooled, and recycle frees the
 * snapshot.
 */
package app.effects;

import app.core.Animatable;
import app.core.Suspendable;
import app.core.event.BaseTile;
import app.model.Names;
import app.model.PooledScreen;
import neat.pool.Errors;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class RunStats extends BaseEffect implements Animatable, Suspendable {
    /**
     * While false, recordX, recordY and recordZ leave the peak fields untouched.
     */
    private boolean active;
    /**
     * Number of runs closed by stopRun since the last reset.
     */
    private int lapCount;
    /**
     * Owned buffer. It is deleted before being replaced and on reset and recycle.
     */
    private TextBuffer snapshot = null;
    /**
     * Highest values seen since begin, kept across runs.
     */
    private int peakX;
    private int peakY;
    private int peakZ;
    private boolean running;
    /**
     * Grows only through step while a run is open.
     */
    private int elapsedMs;
    /**
     * Counts recordX calls with a value of at least 2 during a run.
     */
    private int hitCount;
    private int maxX;
    private int maxY;
    private int maxZ;
    private int lastDuration;
    private int startTime;

    public RunStats() {
    }

    /**
     * Clears both run and overall state and also sets active to false, so peaks stop updating
     * until begin is called again.
     */
    public void reset() {
        this.resetRun();
        this.active = false;
        this.lapCount = 0;
        if (this.snapshot != null) {
            this.snapshot.delete();
            this.snapshot = null;
        }
        this.peakX = 0;
        this.peakY = 0;
        this.peakZ = 0;
    }

    /**
     * Clears only per-run fields. lapCount, the peaks and the snapshot survive into the next run.
     */
    private void resetRun() {
        this.running = false;
        this.elapsedMs = 0;
        this.hitCount = 0;
        this.maxX = 0;
        this.maxY = 0;
        this.maxZ = 0;
        this.lastDuration = 0;
        this.startTime = 0;
    }

    protected void loadFrom(BaseTile config) {
        super.loadFrom(config);
        // Any config type other than PooledScreen is rejected.
        if (!(config instanceof PooledScreen)) {
            throw new RuntimeException(decodeString("") + config);
        } else {
            PooledScreen screenConfig = (PooledScreen)config;
        }
    }

    /**
     * Resetting first means begin always starts from zero, even after earlier sessions.
     */
    public void begin() {
        this.reset();
        this.active = true;
    }

    /**
     * Any figures left from the previous run are discarded, and the start time is read from the
     * controller.
     */
    public void startRun() {
        this.resetRun();
        this.running = true;
        this.startTime = this.getController().getEffectLength();
    }

    /**
     * Does nothing when no run is open, so a second stop does not count another lap. Example:
     * start 1200 and now 4700 give lastDuration 3500. The old snapshot is deleted first, so it
     * stays null when neither source is available.
     */
    public void stopRun() {
        if (this.running) {
            this.running = false;
            ++this.lapCount;
            int now = this.getController().getEffectLength();
            this.lastDuration = now - this.startTime;
            if (this.snapshot != null) {
                this.snapshot.delete();
                this.snapshot = null;
            }

            if (this.getController().isBonusMode()) {
                BonusGame bonusGame = this.getController().getBonus();
                if (bonusGame != null) {
                    this.snapshot = bonusGame.getBoardHandle();
                    if (this.snapshot != null) {
                        // The handle is duplicated so the stored copy belongs to this object and
                        // can be deleted without touching the bonus game's buffer.
                        this.snapshot = this.snapshot.duplicate();
                    }
                }
            } else {
                ContentScrollView scrollView = this.getController().getScrollView();
                if (scrollView != null) {
                    int offset = scrollView.getOffset();
                    // Stores a 1-based position, so scroll offset 0 is stored as 1.
                    int position = offset + 1;
                    this.snapshot = TextBuffer.fromInt(position);
                }
            }
        }
    }

    public void prepare() {
    }

    public void step(int delta) {
        if (this.running) {
            this.elapsedMs += delta;
        }
    }

    /**
     * Values below 2 are ignored completely, neither counted nor tracked. The run maximum and the
     * overall peak are updated independently.
     */
    public void recordX(int value) {
        if (value >= 2) {
            if (this.running) {
                ++this.hitCount;
                if (value > this.maxX) {
                    this.maxX = value;
                }
            }

            if (this.active && value > this.peakX) {
                this.peakX = value;
            }
        }
    }

    /**
     * Unlike recordX there is no threshold and no count. Because the maxima start at 0, negative
     * values never register.
     */
    public void recordY(int value) {
        if (this.running && value > this.maxY) {
            this.maxY = value;
        }

        if (this.active && value > this.peakY) {
            this.peakY = value;
        }
    }

    public void recordZ(int value) {
        if (this.running && value > this.maxZ) {
            this.maxZ = value;
        }

        if (this.active && value > this.peakZ) {
            this.peakZ = value;
        }
    }

    public void suspend() {
    }

    /**
     * Does nothing without a screen. Each number is written through a temporary TextBuffer that is
     * deleted right after setVariable. The snapshot and the Names constants are passed without
     * deletion.
     */
    public void publish() {
        Screen screen = this.getController().getScreen();
        if (screen != null) {
            PooledScreen config = (PooledScreen)this.getHandle();
            int value;
            TextBuffer text;
            if (config.titleNode != null) {
                value = this.getController().getEffectLength();
                text = TextBuffer.fromInt(value);
                screen.setVariable(config.titleNode, text);
                text.delete();
            }

            if (config.subtitleNode != null) {
                value = this.lapCount;
                text = TextBuffer.fromInt(value);
                screen.setVariable(config.subtitleNode, text);
                text.delete();
            }

            // The snapshot is passed as is and stays owned by this object.
            if (this.snapshot != null && config.backgroundNode != null) {
                screen.setVariable(config.backgroundNode, this.snapshot);
            }

            if (config.headerNode != null) {
                value = this.peakX;
                int shown;
                // Values of 0 or 1 are shown as 0, for example peakX 1 shows 0 and peakX 5 shows
                // 5.
                if (value > 1) {
                    shown = this.peakX;
                } else {
                    shown = 0;
                }

                text = TextBuffer.fromInt(shown);
                screen.setVariable(config.headerNode, text);
                text.delete();
            }

            if (config.footerNode != null) {
                value = this.peakY;
                int shown;
                if (value > 1) {
                    shown = this.peakY;
                } else {
                    shown = 0;
                }

                text = TextBuffer.fromInt(shown);
                screen.setVariable(config.footerNode, text);
                text.delete();
            }

            if (config.menuNode != null) {
                value = this.peakZ;
                text = TextBuffer.fromInt(value);
                screen.setVariable(config.menuNode, text);
                text.delete();
            }

            if (config.panelNode != null) {
                // Milliseconds are rounded up to whole seconds, so 61001 ms becomes 62 s, which is
                // 1 minute and 2 seconds. Example: 3725 s splits into 1 hour, 2 minutes and 5
                // seconds. The hours part is written only when it is above zero.
                value = (this.elapsedMs + 999) / 1000;
                PooledStringBuilder builder = PooledStringBuilder.obtain();
                int seconds = value % 60;
                int totalMinutes = value / 60;
                int minutes = totalMinutes % 60;
                int hours = totalMinutes / 60;
                if (hours > 0) {
                    builder.append(hours);
                    builder.append("");
                }

                // Minutes and seconds below 10 get an extra append before the number.
                if (minutes < 10) {
                    builder.append("");
                }

                builder.append(minutes);
                builder.append("");
                if (seconds < 10) {
                    builder.append("");
                }

                builder.append(seconds);
                // The finished text is a separate buffer, deleted after it is set.
                text = builder.snapshot();
                screen.setVariable(config.panelNode, text);
                text.delete();
            }

            if (config.cursorNode != null) {
                value = this.hitCount;
                int shown;
                // A run with a single counted hit shows 0.
                if (value > 1) {
                    shown = this.hitCount;
                } else {
                    shown = 0;
                }

                text = TextBuffer.fromInt(shown);
                screen.setVariable(config.cursorNode, text);
                text.delete();
            }

            if (config.scrollNode != null) {
                value = this.maxX;
                int shown;
                if (value > 1) {
                    shown = this.maxX;
                } else {
                    shown = 0;
                }

                text = TextBuffer.fromInt(shown);
                screen.setVariable(config.scrollNode, text);
                text.delete();
            }

            if (config.overlayNode != null) {
                value = this.maxY;
                int shown;
                if (value > 1) {
                    shown = this.maxY;
                } else {
                    shown = 0;
                }

                text = TextBuffer.fromInt(shown);
                screen.setVariable(config.overlayNode, text);
                text.delete();
            }

            if (config.effectNode != null) {
                value = this.maxZ;
                text = TextBuffer.fromInt(value);
                screen.setVariable(config.effectNode, text);
                text.delete();
            }

            if (config.dialogNode != null) {
                value = this.lastDuration;
                text = TextBuffer.fromInt(value);
                screen.setVariable(config.dialogNode, text);
                text.delete();
            }

            // Bonus values are written whenever the controller has a bonus game, whether or not
            // bonus mode is on.
            BonusGame bonusGame = this.getController().getBonus();
            if (bonusGame != null) {
                if (config.hudNode != null) {
                    boolean won = bonusGame.isBonusWon();
                    if (won) {
                        // Shared constant texts are set directly and not deleted.
                        text = Names.VARIABLE__BUTTON__TRUE;
                    } else {
                        text = Names.VARIABLE__BUTTON__FALSE;
                    }

                    screen.setVariable(config.hudNode, text);
                }

                if (config.tooltipNode != null) {
                    value = bonusGame.getProgress();
                    text = TextBuffer.fromInt(value);
                    screen.setVariable(config.tooltipNode, text);
                    text.delete();
                }
            }

        }
    }

    public void release() {
    }

    public static RunStats obtain() {
        return (RunStats)pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
    }

    /**
     * The snapshot is freed before the base class recycles, so a pooled instance holds no buffer.
     */
    public void recycle() {
        if (this.snapshot != null) {
            this.snapshot.delete();
            this.snapshot = null;
        }

        super.recycle();
    }

    /**
     * Shared factory used by obtain and delete.
     */
    private static PooledInstanceFactory pool;
    private static Class poolClass;

    static {
        Class type;
        // The pooled class is resolved once, when the class is initialized.
        if (RunStats.poolClass != null) {
            type = RunStats.poolClass;
        } else {
            RunStats.poolClass = loadClass(decodeString(""));
            type = RunStats.poolClass;
        }

        RunStats.pool = new PooledInstanceFactory(type);
    }

    /**
     * Turns the checked lookup failure into an error the static initializer can throw.
     */
    static Class loadClass(String name) {
        try {
            Class type = Class.forName(name);
            return type;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XORs each character with a key that rotates over five values.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd = length > 1;

        while (true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(chars);
                }

                checkEnd = false;
            }

            char current = chars[index];
            int key;
            // Same scheme as in the other effects but with its own five keys, so strings cannot be
            // shared between them.
            switch(index % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 62;
            }

            chars[index] = (char)(current ^ key);
            ++index;
            checkEnd = true;
        }
    }

}
