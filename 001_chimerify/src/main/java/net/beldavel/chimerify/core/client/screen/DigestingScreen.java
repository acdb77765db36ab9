/*
 * Client screen with two panels. One shows the player's digestion queue ("stomach") with progress
 * bars that keep moving between server updates. The other is a searchable, scrollable list of
 * stored flesh, where the player picks one entry to absorb into the stomach or to materialize,
 * each sent to the server as a packet. Every render frame rebuilds the flesh lists from the
 * player's capability, re-applies the search filter, updates the buttons' f_93623_ flags and then
 * draws both sections. Selection is kept as a storage key. pendingNextIndex carries the selected
 * row position across an action, so the entry that slides into that position is selected once the
 * acted-on entry disappears. Layout fields are set in m_7856_ and then shared by rendering,
 * hit-testing and scrolling.
 */
package net.beldavel.chimerify.core.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.AbsorbFromStorageC2SPacket;
import net.beldavel.chimerify.core.network.c2s.MaterializeFleshC2SPacket;
import net.beldavel.chimerify.core.network.c2s.RequestInventorySyncC2SPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.player.capability.FleshStorageEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public class DigestingScreen extends Screen {
    /**
     * Fixed panel size in pixels; m_7856_ derives every section position from these, so changing
     * them moves the stomach column, flesh list and buttons together.
     */
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 220;
    /**
     * Each stomach slot advances by this height, but its background is drawn 4 pixels shorter,
     * leaving a visible gap between slots; flesh rows do the same with a 2 pixel gap.
     */
    private static final int STOMACH_ROW_HEIGHT = 26;
    private static final int FLESH_ROW_HEIGHT = 18;
    private static final int FLESH_SEARCH_HEIGHT = 16;
    private static final int FLESH_SEARCH_TOP_PADDING = 2;
    /**
     * Space reserved above the first flesh row for the search box: 2 padding plus 16 box height is
     * 18, leaving 4 pixels before the rows start.
     */
    private static final int FLESH_ROWS_TOP_OFFSET = 22;

    /**
     * ARGB colours; the 0xCC alpha on the panel background lets what is behind it show through
     * slightly, while the other colours are fully opaque.
     */
    private static final int COLOR_BG = 0xCC1A1A2E;
    private static final int COLOR_BORDER = 0xFF3A3A5C;
    private static final int COLOR_SLOT_BG = 0xFF2A2A3E;
    private static final int COLOR_SELECTED_ROW = 0xFF44CC66;
    private static final int COLOR_PROGRESS_BG = 0xFF333355;
    private static final int COLOR_PROGRESS_FG = 0xFF44CC66;
    private static final int COLOR_PROGRESS_DONE = 0xFFFFD700;
    private static final int COLOR_TITLE = 0xFFE0E0FF;
    private static final int COLOR_TEXT = 0xFFBBBBDD;
    private static final int COLOR_TEXT_DIM = 0xFF777799;

    /**
     * Layout positions computed in m_7856_ and read by drawing and hit-testing; they stay zero
     * until m_7856_ has run.
     */
    private int panelX;
    private int panelY;

    private int stomachX;
    private int stomachY;
    private int stomachW;

    private int fleshListX;
    private int fleshListY;
    private int fleshListW;
    private int fleshListH;

    private Button absorbButton;
    private Button materializeButton;
    private EditBox fleshSearchBox;

    /**
     * allFlesh holds every stored entry with a positive count, sorted by name; availableFlesh is
     * the subset matching the search, in the same order. Row indices, fleshScroll and
     * pendingNextIndex all refer to availableFlesh.
     */
    private final List<StorageFleshEntryView> allFlesh = new ArrayList<>();
    private final List<StorageFleshEntryView> availableFlesh = new ArrayList<>();

    /**
     * Selection is held by storage key rather than index so it survives re-sorting and refiltering
     * each frame; null means nothing is selected.
     */
    private String selectedFleshKey = null;
    private String fleshSearchQuery = "";
    private int fleshScroll = 0;
    /**
     * Row index to select after an absorb or materialize removes the selected entry; -1 means no
     * pending reselection.
     */
    private int pendingNextIndex = -1;
    /**
     * One tracker per digestion queue slot, index-aligned with the queue and resized by
     * syncTrackedDigestionQueue.
     */
    private final List<TrackedDigestProgress> trackedDigestProgress = new ArrayList<>();

    public DigestingScreen() {
        super(ChimerifyLang.tr("digest.screen.title"));
    }

    /**
     * Computes the whole layout, creates the two action buttons and the search box, asks the
     * server for a sync and builds the initial list state.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Centres the panel; for example, with f_96543_ at 854 the panel starts at (854 - 420) / 2
        // = 217.
        panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        panelY = (this.f_96544_ - PANEL_HEIGHT) / 2;

        int sectionTitleY = panelY + 22;

        stomachX = panelX + 10;
        stomachY = sectionTitleY + 12;
        stomachW = 188;

        // The flesh list sits 12 pixels right of the 188-wide stomach column and fills the
        // remaining width up to a 10 pixel margin. With panelX 217 this gives fleshListX 427 and
        // fleshListW 627 - 427 = 200.
        fleshListX = stomachX + stomachW + 12;
        fleshListY = stomachY;
        fleshListW = (panelX + PANEL_WIDTH - 10) - fleshListX;

        int buttonsY = panelY + PANEL_HEIGHT - 30;
        // The list stops 6 pixels above the buttons. buttonsY - fleshListY is always 190 - 34 =
        // 156, so the height is 150 and the 44 floor never applies at these constants.
        fleshListH = Math.max(44, (buttonsY - fleshListY - 6));

        this.m_169413_();

        // Two equal buttons with a 4 pixel gap share the list width; with fleshListW 200 each is
        // 98 wide.
        int btnW = (fleshListW - 4) / 2;

        absorbButton = this.m_142416_(
                Button.m_253074_(ChimerifyLang.tr("digest.button.absorb"), this::onAbsorbClicked)
                        .m_252987_(fleshListX, buttonsY, btnW, 20)
                        .m_253136_()
        );

        materializeButton = this.m_142416_(
                Button.m_253074_(ChimerifyLang.tr("digest.button.materialize"), this::onMaterializeClicked)
                        .m_252987_(fleshListX + btnW + 4, buttonsY, btnW, 20)
                        .m_253136_()
        );

        int searchX = fleshListX + 3;
        int searchY = fleshListY + FLESH_SEARCH_TOP_PADDING;
        int searchW = Math.max(40, fleshListW - 6);
        fleshSearchBox = new EditBox(this.f_96547_, searchX, searchY, searchW, FLESH_SEARCH_HEIGHT,
                ChimerifyLang.tr("digest.search.flesh"));
        fleshSearchBox.m_94199_(64);
        fleshSearchBox.m_257771_(ChimerifyLang.tr("digest.search.mob_hint"));
        // fleshSearchQuery is a field, so rebuilding the widgets in m_7856_ keeps the text the
        // player had already typed.
        fleshSearchBox.m_94144_(fleshSearchQuery != null ? fleshSearchQuery : "");
        // Any edit resets scrolling to the top and drops a pending reselection before refiltering,
        // so the new match list is shown from its first row.
        fleshSearchBox.m_94151_(text -> {
            fleshSearchQuery = text != null ? text : "";
            fleshScroll = 0;
            pendingNextIndex = -1;
            applyFleshFilter();
        });
        this.m_142416_(fleshSearchBox);

        // The lists below are built from the current capability data; because render rebuilds them
        // every frame, they pick up whatever the sync delivers without any further call here.
        ModMessages.CHANNEL.sendToServer(new RequestInventorySyncC2SPacket());

        // Without a player the button flags keep their initial values until the first render
        // handles the null case.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            refreshAvailableFlesh(player);
            updateAbsorbButtonState(player);
        }
    }

    /**
     * Draws the background, the panel frame and the title. It then refreshes state from the
     * player, draws the stomach and flesh sections, and finally draws the widgets on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        g.m_280509_(panelX - 2, panelY - 2, panelX + PANEL_WIDTH + 2, panelY + PANEL_HEIGHT + 2, COLOR_BORDER);
        g.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, COLOR_BG);

        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, panelY + 6, COLOR_TITLE);

        Player player = Minecraft.m_91087_().f_91074_;
        ChimerifyData stomachData = null;

        if (player != null) {
            // Rebuilding here every frame keeps the list and selection in step with server-side
            // storage changes, such as an absorbed entry disappearing.
            refreshAvailableFlesh(player);

            // The one-element array lets the lambda hand the capability out of ifPresent; it stays
            // null when the capability is absent, and the stomach section then draws default empty
            // slots.
            ChimerifyData[] holder = new ChimerifyData[1];
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> holder[0] = data);
            stomachData = holder[0];

            updateAbsorbButtonState(player);
        } else {
            // With no player, all list, selection, scroll and tracking state is dropped so nothing
            // stale is shown or acted on.
            allFlesh.clear();
            availableFlesh.clear();
            selectedFleshKey = null;
            fleshScroll = 0;
            pendingNextIndex = -1;
            trackedDigestProgress.clear();

            if (absorbButton != null) absorbButton.f_93623_ = false;
            if (materializeButton != null) materializeButton.f_93623_ = false;
        }

        renderStomachSection(g, stomachData, mouseX, mouseY);
        renderFleshListSection(g, mouseX, mouseY);

        renderWidgetsSafe(g, mouseX, mouseY, partialTick);
    }

    // Skips widgets with a zero-sized area instead of rendering them.
    private void renderWidgetsSafe(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : this.f_169369_) {
            // Only AbstractWidget instances are size-checked; any other Renderable is always
            // drawn.
            if (renderable instanceof AbstractWidget widget) {
                if (widget.m_5711_() <= 0 || widget.m_93694_() <= 0) {
                    continue;
                }
            }
            renderable.m_88315_(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the section title with the biomass figure right-aligned, then one row per stomach
     * slot, filled from the digestion queue in order.
     */
    private void renderStomachSection(GuiGraphics g, ChimerifyData data, int mouseX, int mouseY) {
        int sx = stomachX;
        int sy = panelY + 22;

        Component stomachTitle = ChimerifyLang.tr("digest.section.stomach");
        g.m_280430_(this.f_96547_, stomachTitle, sx, sy, COLOR_TEXT);

        Component biomassText = ChimerifyLang.tr("digest.section.biomass", data != null ? data.getBiomass() : 0);
        // Right-aligns by subtracting the rendered text width from the stomach column's right
        // edge.
        g.m_280430_(this.f_96547_, biomassText,
                sx + stomachW - this.f_96547_.m_92852_(biomassText), sy, COLOR_PROGRESS_FG);

        sy = stomachY;

        List<DigestingEntry> queue = data != null ? data.getDigestingQueue() : List.of();
        // With no data the queue is empty and 5 placeholder slots are drawn.
        int maxSlots = data != null ? data.getMaxStomachCapacity() : 5;

        // Trackers are synced before the loop so the predictions below use state that already
        // reflects this frame's queue.
        syncTrackedDigestionQueue(queue);

        // Slots at or past the queue size are drawn as empty; queue entries at or beyond maxSlots
        // get no row.
        for (int i = 0; i < maxSlots; i++) {
            int slotY = sy + i * STOMACH_ROW_HEIGHT;

            g.m_280509_(sx, slotY, sx + stomachW, slotY + STOMACH_ROW_HEIGHT - 4, COLOR_SLOT_BG);

            if (i < queue.size()) {
                DigestingEntry entry = queue.get(i);

                // Progress is predicted locally from the tracker, so the bar advances smoothly
                // between server updates.
                long predictedAccumMs = getPredictedAccumulatedMs(i, entry);
                float progress = getPredictedProgress(entry, predictedAccumMs);
                // The requirement is floored at 1 ms, so an entry with a requirement of 0 counts
                // as done once at least 1 ms is predicted.
                boolean done = predictedAccumMs >= Math.max(1L, entry.requiredOnlineMillis);

                Component name = ChimerifyLang.entityName(entry.entityType, entry.displayName);
                Component label = Component.m_237113_((i + 1) + ". ").m_7220_(name);
                g.m_280430_(this.f_96547_, label, sx + 4, slotY + 2, done ? COLOR_PROGRESS_DONE : COLOR_TEXT);

                int barX = sx + 4;
                int barY = slotY + 13;
                int barW = stomachW - 8;
                int barH = 6;

                g.m_280509_(barX, barY, barX + barW, barY + barH, COLOR_PROGRESS_BG);
                // Fill width truncates; with barW 180 and progress 0.5 the fill is 90 pixels.
                int fillW = (int) (barW * progress);
                g.m_280509_(barX, barY, barX + fillW, barY + barH, done ? COLOR_PROGRESS_DONE : COLOR_PROGRESS_FG);

                // Whole-number percentage, e.g. 0.427 shows as "43%"; finished entries show the
                // localized done text instead.
                String pct = done
                        ? ChimerifyLang.tr("digest.queue.done").getString()
                        : String.format("%.0f%%", progress * 100f);

                g.m_280488_(this.f_96547_, pct, sx + stomachW - 54, slotY + 2,
                        done ? COLOR_PROGRESS_DONE : COLOR_TEXT_DIM);

                if (mouseX >= sx && mouseX <= sx + stomachW && mouseY >= slotY && mouseY <= slotY + STOMACH_ROW_HEIGHT - 4) {
                    // Remaining time as minutes:seconds; for example, a requirement of 300000 ms
                    // with 125000 predicted leaves 175 s, shown as "2:55". The outer max keeps it
                    // from going negative.
                    long remainMs = Math.max(0, Math.max(1L, entry.requiredOnlineMillis) - predictedAccumMs);
                    long remainSec = remainMs / 1000L;
                    Component tip = ChimerifyLang.tr(
                            "digest.tooltip.remaining",
                            ChimerifyLang.entityName(entry.entityType, entry.displayName),
                            String.format("%d:%02d", remainSec / 60L, remainSec % 60L)
                    );
                    g.m_280557_(this.f_96547_, tip, mouseX, mouseY);
                }

            } else {
                g.m_280430_(this.f_96547_, Component.m_237113_((i + 1) + ". ").m_7220_(ChimerifyLang.tr("generic.empty")),
                        sx + 4, slotY + 6, COLOR_TEXT_DIM);
            }
        }
    }

    /**
     * Draws the section title and list frame, then either an empty-state message or up to
     * visibleRows rows starting at fleshScroll, with the selected row highlighted and a tooltip
     * for the hovered row.
     */
    private void renderFleshListSection(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280430_(this.f_96547_, ChimerifyLang.tr("digest.section.flesh_storage"),
                fleshListX, panelY + 22, COLOR_TEXT);

        g.m_280509_(fleshListX - 2, fleshListY - 2, fleshListX + fleshListW + 2, fleshListY + fleshListH + 2, COLOR_BORDER);
        g.m_280509_(fleshListX, fleshListY, fleshListX + fleshListW, fleshListY + fleshListH, COLOR_SLOT_BG);

        int rowsAreaY = getFleshRowsAreaY();

        int rowX1 = fleshListX + 2;
        int rowX2 = fleshListX + fleshListW - 2;
        int visibleRows = getVisibleFleshRows();

        if (availableFlesh.isEmpty()) {
            // Distinguishes having nothing stored at all from the search filtering everything out.
            Component emptyText = allFlesh.isEmpty()
                    ? ChimerifyLang.tr("digest.empty.no_absorbable")
                    : ChimerifyLang.tr("digest.empty.no_matches");

            g.m_280653_(this.f_96547_, emptyText,
                    fleshListX + fleshListW / 2, fleshListY + fleshListH / 2 - 4, COLOR_TEXT_DIM);
            return;
        }

        for (int row = 0; row < visibleRows; row++) {
            int displayIndex = fleshScroll + row;
            int by = rowsAreaY + row * FLESH_ROW_HEIGHT;

            // Row backgrounds are drawn for every visible slot, including ones past the end of the
            // list, so the list keeps a uniform look.
            g.m_280509_(rowX1, by, rowX2, by + FLESH_ROW_HEIGHT - 2, 0xFF222233);

            if (displayIndex < 0 || displayIndex >= availableFlesh.size()) {
                continue;
            }

            StorageFleshEntryView view = availableFlesh.get(displayIndex);
            boolean selected = view.entry.getStorageKey().equals(selectedFleshKey);

            if (selected) {
                g.m_280509_(rowX1, by, rowX2, by + FLESH_ROW_HEIGHT - 2, COLOR_SELECTED_ROW);
            }

            // The label is cut to 12 pixels less than the list width so it stays inside the row.
            String rowText = trimToWidth(
                    ChimerifyLang.tr(
                            "generic.counted",
                            ChimerifyLang.entityName(view.entry.getEntityType(), view.entry.getDisplayName()),
                            view.entry.getCount()
                    ).getString(),
                    fleshListW - 12
            );

            // Dark text is used on the bright green selection highlight.
            int textColor = selected ? 0xFF0D240D : COLOR_TITLE;
            g.m_280488_(this.f_96547_, rowText, fleshListX + 5, by + 5, textColor);

            if (mouseX >= rowX1 && mouseX <= rowX2 && mouseY >= by && mouseY <= by + FLESH_ROW_HEIGHT - 2) {
                // Integer division rounds down to whole minutes; 90000 ms shows as 1.
                long requiredMin = view.entry.getRequiredTime() / 60000L;
                Component tip = ChimerifyLang.tr(
                        "digest.tooltip.storage_entry",
                        ChimerifyLang.entityName(view.entry.getEntityType(), view.entry.getDisplayName()),
                        requiredMin
                );
                g.m_280557_(this.f_96547_, tip, mouseX, mouseY);
            }
        }
    }

    /**
     * Rebuilds allFlesh from the capability, skipping entries with a count of zero or less. It
     * sorts them case-insensitively by localized name and then refilters. If the capability is
     * absent, the list ends up empty.
     */
    private void refreshAvailableFlesh(Player player) {
        allFlesh.clear();

        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
            for (FleshStorageEntry entry : data.getFleshStorage().getEntries()) {
                if (entry.getCount() <= 0) continue;
                allFlesh.add(new StorageFleshEntryView(entry));
            }
        });

        allFlesh.sort(Comparator.comparing(
                e -> ChimerifyLang.entityNameString(e.entry.getEntityType(), e.entry.getDisplayName()),
                String.CASE_INSENSITIVE_ORDER
        ));

        applyFleshFilter();
    }

    /**
     * Refills availableFlesh, clamps the scroll, then settles the selection. An existing selection
     * still present is kept; otherwise a pending index picks a neighbour; otherwise the selection
     * is cleared.
     */
    private void applyFleshFilter() {
        availableFlesh.clear();

        String query = normalizeSearch(fleshSearchQuery);
        for (StorageFleshEntryView view : allFlesh) {
            if (matchesFleshSearch(view, query)) {
                availableFlesh.add(view);
            }
        }

        int visibleRows = getVisibleFleshRows();
        // Clamps so the last page is full. With 10 matches and 7 visible rows, scroll stays within
        // 0 to 3.
        fleshScroll = Mth.m_14045_(fleshScroll, 0, Math.max(0, availableFlesh.size() - visibleRows));

        int selectedIndex = indexOfKey(selectedFleshKey);
        if (selectedIndex >= 0) {
            ensureSelectedVisible(selectedIndex);
            return;
        }

        // After an action removed the selected entry, the entry now at the same position is
        // selected. If the list shrank, the last one is used instead: with pending index 4 and 4
        // remaining entries, index 3 is selected.
        if (pendingNextIndex >= 0 && !availableFlesh.isEmpty()) {
            int nextIndex = Mth.m_14045_(pendingNextIndex, 0, availableFlesh.size() - 1);
            selectedFleshKey = availableFlesh.get(nextIndex).entry.getStorageKey();
            pendingNextIndex = -1;
            ensureSelectedVisible(nextIndex);
            return;
        }

        // This also clears a selection that the current search hides, so the buttons cannot act on
        // an entry that is not on screen.
        selectedFleshKey = null;
        pendingNextIndex = -1;
    }

    /**
     * The query arrives already normalized. An entry matches when either its localized name or its
     * entity id string contains the query, so both a translated name and an id fragment find it.
     */
    private boolean matchesFleshSearch(StorageFleshEntryView view, String query) {
        if (view == null) return false;
        if (query == null || query.isEmpty()) return true;

        String display = normalizeSearch(ChimerifyLang.entityNameString(view.entry.getEntityType(), view.entry.getDisplayName()));
        String entity = normalizeSearch(view.entry.getEntityType() != null ? view.entry.getEntityType().toString() : "");
        return display.contains(query) || entity.contains(query);
    }

    private String normalizeSearch(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Scrolls the minimum needed to bring the index into view. With scroll 0, 7 visible rows and
     * index 9, scroll becomes 9 - 7 + 1 = 3.
     */
    private void ensureSelectedVisible(int selectedIndex) {
        int visibleRows = getVisibleFleshRows();

        if (selectedIndex < fleshScroll) {
            fleshScroll = selectedIndex;
        } else if (selectedIndex >= fleshScroll + visibleRows) {
            fleshScroll = selectedIndex - visibleRows + 1;
        }

        fleshScroll = Mth.m_14045_(fleshScroll, 0, Math.max(0, availableFlesh.size() - visibleRows));
    }

    private int getVisibleFleshRows() {
        // Always reports at least one row; with fleshListH 150 this is (150 - 22 - 2) / 18 = 7.
        return Math.max(1, (fleshListH - FLESH_ROWS_TOP_OFFSET - 2) / FLESH_ROW_HEIGHT);
    }

    private int getFleshRowsAreaY() {
        return fleshListY + FLESH_ROWS_TOP_OFFSET;
    }

    /**
     * Both key lookups search only availableFlesh, so an entry hidden by the search counts as not
     * found.
     */
    private int indexOfKey(String key) {
        if (key == null) return -1;
        for (int i = 0; i < availableFlesh.size(); i++) {
            if (availableFlesh.get(i).entry.getStorageKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private StorageFleshEntryView findEntryByKey(String key) {
        if (key == null) return null;
        for (StorageFleshEntryView view : availableFlesh) {
            if (view.entry.getStorageKey().equals(key)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Both buttons get f_93623_ false without a found selection. Otherwise materialize gets true,
     * and absorb gets true only while the stomach has room.
     */
    private void updateAbsorbButtonState(Player player) {
        if (absorbButton == null || materializeButton == null) return;

        StorageFleshEntryView selectedView = findEntryByKey(selectedFleshKey);
        if (selectedView == null) {
            absorbButton.f_93623_ = false;
            materializeButton.f_93623_ = false;
            return;
        }

        absorbButton.f_93623_ = !isStomachFull(player);
        materializeButton.f_93623_ = true;
    }

    /**
     * Full means the queue has reached capacity; this returns false when the capability is absent.
     */
    private boolean isStomachFull(Player player) {
        boolean[] full = {false};
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data ->
                full[0] = data.getDigestingQueue().size() >= data.getMaxStomachCapacity()
        );
        return full[0];
    }

    /**
     * Left clicks inside the flesh list are handled first; everything else goes to the normal
     * screen handling.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (handleFleshListClick(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Returns true when the click was consumed. Clicks on the search box return false so the
     * normal handling can reach the box itself.
     */
    private boolean handleFleshListClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }

        if (!(isInFleshListArea((int) mouseX, (int) mouseY))) {
            return false;
        }

        if (isInFleshSearchArea((int) mouseX, (int) mouseY)) {
            return false;
        }

        // Maps the click to a row; for example, 20 pixels below the rows' top is row 20 / 18 = 1.
        // Clicks above the rows give a negative row.
        int row = (int) Math.floor((mouseY - getFleshRowsAreaY()) / FLESH_ROW_HEIGHT);
        if (row < 0 || row >= getVisibleFleshRows()) {
            // Clicks in the list margins are consumed without changing the selection.
            return true;
        }

        int index = fleshScroll + row;
        // A direct click cancels any pending reselection from an earlier action.
        pendingNextIndex = -1;

        if (index >= 0 && index < availableFlesh.size()) {
            selectedFleshKey = availableFlesh.get(index).entry.getStorageKey();
            return true;
        }

        // Clicking a blank row past the end of the list clears the selection.
        selectedFleshKey = null;
        return true;
    }

    /**
     * Outside the rows area scrolling is passed on. Inside, each event moves exactly one row
     * whatever the delta size, and a positive delta scrolls toward the top.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!isInFleshRowsArea((int) mouseX, (int) mouseY)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        if (availableFlesh.isEmpty() || delta == 0.0D) {
            // The event is consumed even when nothing can scroll, so it never falls through to the
            // normal handling.
            return true;
        }

        int visibleRows = getVisibleFleshRows();
        int maxScroll = Math.max(0, availableFlesh.size() - visibleRows);
        fleshScroll = Mth.m_14045_(fleshScroll - (int) Math.signum(delta), 0, maxScroll);
        return true;
    }

    private boolean isInFleshListArea(int mouseX, int mouseY) {
        return mouseX >= fleshListX && mouseX <= fleshListX + fleshListW
                && mouseY >= fleshListY && mouseY <= fleshListY + fleshListH;
    }

    private boolean isInFleshSearchArea(int mouseX, int mouseY) {
        if (fleshSearchBox == null) return false;
        return mouseX >= fleshSearchBox.m_252754_() && mouseX <= fleshSearchBox.m_252754_() + fleshSearchBox.m_5711_()
                && mouseY >= fleshSearchBox.m_252907_() && mouseY <= fleshSearchBox.m_252907_() + fleshSearchBox.m_93694_();
    }

    private boolean isInFleshRowsArea(int mouseX, int mouseY) {
        return mouseX >= fleshListX && mouseX <= fleshListX + fleshListW
                && mouseY >= getFleshRowsAreaY() && mouseY <= fleshListY + fleshListH;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise m_92834_ is given the width minus the width
     * of "...", and the ellipsis is then appended.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (text == null || text.isEmpty()) return "";
        if (this.f_96547_.m_92895_(text) <= maxWidth) return text;

        String ellipsis = "...";
        int cutWidth = Math.max(0, maxWidth - this.f_96547_.m_92895_(ellipsis));
        return this.f_96547_.m_92834_(text, cutWidth) + ellipsis;
    }

    /**
     * Refreshes first so the checks see current data, then validates the selection and stomach
     * room with a message on failure. It records the selected index for reselection and sends the
     * storage key. The confirmation message is shown right away, without waiting for any server
     * reply.
     */
    private void onAbsorbClicked(Button btn) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        refreshAvailableFlesh(player);

        StorageFleshEntryView selectedView = findEntryByKey(selectedFleshKey);
        if (selectedView == null) {
            player.m_5661_(ChimerifyLang.tr("message.digest.select_flesh"), true);
            return;
        }

        if (isStomachFull(player)) {
            player.m_5661_(ChimerifyLang.tr("message.digest.stomach_full"), true);
            return;
        }

        int selectedIndex = indexOfKey(selectedFleshKey);
        pendingNextIndex = selectedIndex >= 0 ? selectedIndex : -1;

        ModMessages.CHANNEL.sendToServer(
                new AbsorbFromStorageC2SPacket(selectedView.entry.getStorageKey())
        );

        player.m_5661_(ChimerifyLang.tr("message.digest.sent_for_digestion"), true);
    }

    /**
     * Same flow as absorbing, but without a stomach-room check, since materializing does not add
     * to the queue.
     */
    private void onMaterializeClicked(Button btn) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        refreshAvailableFlesh(player);

        StorageFleshEntryView selectedView = findEntryByKey(selectedFleshKey);
        if (selectedView == null) {
            player.m_5661_(ChimerifyLang.tr("message.digest.select_flesh"), true);
            return;
        }

        int selectedIndex = indexOfKey(selectedFleshKey);
        pendingNextIndex = selectedIndex >= 0 ? selectedIndex : -1;

        ModMessages.CHANNEL.sendToServer(
                new MaterializeFleshC2SPacket(selectedView.entry.getStorageKey())
        );

        player.m_5661_(ChimerifyLang.tr("message.digest.materialized"), true);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // Re-bases the client-side progress prediction whenever the server data for a slot changes.
    private void syncTrackedDigestionQueue(List<DigestingEntry> queue) {
        // Trackers beyond the queue's end are dropped when the queue shrinks; missing ones are
        // created in the loop.
        int queueSize = queue != null ? queue.size() : 0;

        while (trackedDigestProgress.size() > queueSize) {
            trackedDigestProgress.remove(trackedDigestProgress.size() - 1);
        }

        long nowMs = System.currentTimeMillis();

        for (int i = 0; i < queueSize; i++) {
            DigestingEntry entry = queue.get(i);
            TrackedDigestProgress tracked = ensureTrackedDigestProgress(i);

            long requiredMs = Math.max(1L, entry.requiredOnlineMillis);
            // The server value is clamped into 0..required before comparison, so out-of-range
            // values cannot make a tracker look changed on every frame.
            long serverAccumMs = Math.max(0L, Math.min(requiredMs, entry.accumulatedOnlineMillis));
            String key = buildDigestKey(i, entry);

            // A tracker is re-based only when the slot's identity, requirement or server value
            // changes. Otherwise it keeps extrapolating from its earlier base, so unchanged server
            // data does not keep snapping the bar back.
            if (!key.equals(tracked.key)
                    || requiredMs != tracked.requiredMs
                    || serverAccumMs != tracked.serverAccumulatedMs) {
                tracked.key = key;
                tracked.requiredMs = requiredMs;
                tracked.serverAccumulatedMs = serverAccumMs;
                tracked.clientBaseAccumulatedMs = serverAccumMs;
                tracked.clientBaseAtMs = nowMs;
            }
        }
    }

    private TrackedDigestProgress ensureTrackedDigestProgress(int index) {
        while (trackedDigestProgress.size() <= index) {
            trackedDigestProgress.add(new TrackedDigestProgress());
        }
        return trackedDigestProgress.get(index);
    }

    /**
     * Predicted progress is the base plus wall-clock time since the base, capped at the
     * requirement. For example, base 60000 ms set 5 s ago gives 65000 ms. Without a tracker, the
     * clamped server value is used instead.
     */
    private long getPredictedAccumulatedMs(int index, DigestingEntry entry) {
        if (entry == null) return 0L;

        if (index >= 0 && index < trackedDigestProgress.size()) {
            TrackedDigestProgress tracked = trackedDigestProgress.get(index);
            long elapsedMs = Math.max(0L, System.currentTimeMillis() - tracked.clientBaseAtMs);
            return Math.min(tracked.requiredMs, tracked.clientBaseAccumulatedMs + elapsedMs);
        }

        long requiredMs = Math.max(1L, entry.requiredOnlineMillis);
        return Math.max(0L, Math.min(requiredMs, entry.accumulatedOnlineMillis));
    }

    private float getPredictedProgress(DigestingEntry entry, long predictedAccumMs) {
        long requiredMs = entry != null ? Math.max(1L, entry.requiredOnlineMillis) : 1L;
        // The ratio is clamped to 0..1 so the bar width never exceeds barW.
        return Mth.m_14036_((float) predictedAccumMs / (float) requiredMs, 0f, 1f);
    }

    /**
     * Builds an identity string from slot index, entity type, name, floored requirement and a hash
     * of the parts data. A different entry moving into the slot therefore resets tracking. A
     * fallback id stands in for a null type, and a null entry yields just the index.
     */
    private String buildDigestKey(int index, DigestingEntry entry) {
        if (entry == null) {
            return String.valueOf(index);
        }

        ResourceLocation entityType = entry.entityType != null
                ? entry.entityType
                : new ResourceLocation("minecraft", "unknown");

        int partsHash = entry.partsNBT != null ? entry.partsNBT.toString().hashCode() : 0;
        String displayName = entry.displayName != null ? entry.displayName : "";

        return index
                + "|" + entityType
                + "|" + displayName
                + "|" + Math.max(1L, entry.requiredOnlineMillis)
                + "|" + partsHash;
    }

    /**
     * Per-slot prediction state. The -1 server value and empty key make the first sync always
     * re-base, since a clamped server value is never negative.
     */
    private static class TrackedDigestProgress {
        private String key = "";
        private long requiredMs = 1L;
        private long serverAccumulatedMs = -1L;
        private long clientBaseAccumulatedMs = 0L;
        private long clientBaseAtMs = 0L;
    }

    /**
     * Wraps one storage entry for the list; selection and lookups go through its storage key.
     */
    private static class StorageFleshEntryView {
        final FleshStorageEntry entry;

        private StorageFleshEntryView(FleshStorageEntry entry) {
            this.entry = entry;
        }
    }
}
