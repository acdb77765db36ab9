/*
 * Computes the editor's screen rectangles. A fixed-size panel is centred on the screen, with a
 * 150-pixel bag list on the left, an info panel of the given width on the right, and the preview
 * in between; all three share one top edge and height. recalculate must run before the getters are
 * read and again after the screen size changes. Until then, every position and derived size reads
 * as zero.
 */
package net.beldavel.chimerify.core.client.screen.editor;

final class EditorLayout {
    private static final int CONTENT_TOP_OFFSET = 28;
    private static final int CONTENT_BOTTOM_MARGIN = 10;

    private final int panelWidth;
    private final int panelHeight;
    private final int infoPanelWidth;

    private int panelX;
    private int panelY;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;
    private int infoX;
    private int infoY;
    private int infoW;
    private int infoH;

    EditorLayout(int panelWidth, int panelHeight, int infoPanelWidth) {
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.infoPanelWidth = infoPanelWidth;
    }

    /**
     * Example: a 480x270 screen with a 400x220 panel and info width 100 gives a panel at (40,25).
     * The list sits at (50,53) and is 150x182, and the info panel starts at x 330. The preview
     * starts at x 212, and 330-12-212 = 106 is raised to the minimum width of 120.
     */
    void recalculate(int screenWidth, int screenHeight) {
        panelX = (screenWidth - panelWidth) / 2;
        panelY = (screenHeight - panelHeight) / 2;

        listX = panelX + 10;
        listY = panelY + CONTENT_TOP_OFFSET;
        listW = 150;
        listH = panelHeight - CONTENT_TOP_OFFSET - CONTENT_BOTTOM_MARGIN;

        infoW = infoPanelWidth;
        infoX = panelX + panelWidth - 10 - infoW;
        infoY = listY;
        infoH = listH;

        previewX = listX + listW + 12;
        previewY = listY;
        previewW = Math.max(120, infoX - 12 - previewX);
        previewH = listH;
    }

    int getPanelX() {
        return panelX;
    }

    int getPanelY() {
        return panelY;
    }

    int getPanelWidth() {
        return panelWidth;
    }

    int getPanelHeight() {
        return panelHeight;
    }

    int getListX() {
        return listX;
    }

    int getListY() {
        return listY;
    }

    int getListW() {
        return listW;
    }

    int getListH() {
        return listH;
    }

    int getPreviewX() {
        return previewX;
    }

    int getPreviewY() {
        return previewY;
    }

    int getPreviewW() {
        return previewW;
    }

    int getPreviewH() {
        return previewH;
    }

    int getInfoX() {
        return infoX;
    }

    int getInfoY() {
        return infoY;
    }

    int getInfoW() {
        return infoW;
    }

    int getInfoH() {
        return infoH;
    }
}
