/*
 * Holds a waiting message and its visibility for MainCanvas to paint, asking for a repaint on
 * every change.
 */
package unnamed;

/**
 * The "please wait" view over the canvas. It remembers the screen that was current when it was
 * shown, which is where an error sends the user back to.
 */
public class ProgressView {
    private MainCanvas host;
    public String text;
    public boolean visible;
    private int backScreen;

    public ProgressView(MainCanvas host) {
        this.host = host;
    }

    public void show(String text) {
        // Only the first show records the screen, so changing the text while visible keeps the
        // original one.
        if (!this.visible) {
            this.backScreen = this.host.getCurrentScreen();
        }
        this.text = text;
        this.visible = true;
        this.host.repaint();
    }

    public void hide() {
        this.visible = false;
        this.host.repaint();
    }

    public int getBackScreen() {
        return this.backScreen;
    }
}
