/*
 * Holds the mutable state of the chimera editor screen, together with static helpers that turn
 * part trees into geometry for preview, picking and attachment. The instance fields carry drafts,
 * selection, drag, mutation and layout values. Static methods read these through an EditorState
 * argument, such as getRootBody, the preview rectangle, or the renderedSockets and
 * renderedPartHits lists. Geometry flows from ChimerifyPart cubes and sockets through local
 * bounds, then per-part matrices composed from the root, then a preview matrix that maps model
 * units to screen pixels. Attachment placement combines socket and plug normals, quaternion
 * alignment, Euler conversion and scoring against sibling blocker boxes to pick a pivot and
 * rotation. Bag row grouping, search filtering and rectangle hit tests complete the editor logic.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.chimera.resolve.ChimeraPartResolvers;
import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.runtime.key.RuntimeAttachmentKeys;
import net.beldavel.chimerify.core.util.transform.ChimeraTransformUtils;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Estado mutable del editor.
 * Esta clase guarda los draft del jugador, el cache de hitboxes del preview
 * y la información auxiliar necesaria para renderizar, previsualizar
 * y ensamblar la quimera.
 */
public final class EditorState {
    /**
     * Lower end of the outward nudge range. resolveAttachPivotWithoutIntersection uses the same
     * values as literals: for steps 1 to 6 the push is 0.05 + 0.45 * step / 6. Step 1 therefore
     * moves about 0.125 and step 6 reaches 0.5, matching SIDE_NUDGE_MAX_STEP and
     * SIDE_NUDGE_MAX_STEPS.
     */
    public static final float SIDE_NUDGE_MIN_STEP = 0.05F;

    /**
     * Upper end of that range: step 6 gives 0.05 + 0.45 = 0.5.
     */
    public static final float SIDE_NUDGE_MAX_STEP = 0.5F;

    public static final int SIDE_NUDGE_MAX_STEPS = 6;

    /**
     * Same value as the 1.0e-4 overlap tolerance in resolveAttachPivotWithoutIntersection, below
     * which a pivot counts as free of blockers.
     */
    public static final float ATTACH_EPS = 0.0001F;

    /**
     * Same value as the slip cut-off in resolveAttachmentPlacementWithLook. There, a candidate
     * whose plug ends farther than 0.85 units from the socket centre is dropped before scoring.
     */
    public static final float MAX_SOCKET_SLIP = 0.85F;

    /**
     * Equals the float π literal that bounds the roll sweep in buildRollCandidates on both sides.
     */
    public static final float MAX_ROLL_RAD = 3.1415927F;

    /**
     * Spacing of the roll sweep in buildRollCandidates. Stepping from -π to π by 15 degrees (about
     * 0.2618 rad) gives roughly 25 rolls. Whether a final roll lands at +π depends on how the
     * float additions round.
     */
    public static final float ANGLE_STEP_RAD = (float) Math.toRadians(15.0);

    public static final float LOOK_ANCHOR_DISTANCE_MULT = 3.5F;

    public static final float LOOK_FOCUS_Y_OFFSET = 0.0F;

    /**
     * Draft of the assembled parts, keyed by string. getRootBody resolves the root body from this
     * map on every call, and clearDrafts empties it.
     */
    public final Map<String, ChimerifyPart> activeDraft =
            new HashMap<>();

    /**
     * Cleared together with activeDraft and bagDraft by clearDrafts.
     */
    final Map<Integer, String> bindingsDraft =
            new HashMap<>();

    /**
     * Parts shown in the bag list. buildBagDisplayRows groups them and records each part's
     * position in this list on its row, so those row indices refer to this exact order. Reordering
     * or removing entries makes rows built earlier point at different parts.
     */
    final List<ChimerifyPart> bagDraft =
            new ArrayList<>();

    /**
     * Long.MIN_VALUE is both the starting value and the value clearDrafts restores, so a freshly
     * cleared state never carries a hash from before the clear.
     */
    long absorbedPartsRevisionHash =
            Long.MIN_VALUE;

    String selectedSlotId = null;

    int selectedBagIndex = -1;

    /**
     * Degrees. buildPreviewMatrix adds 180 before rotating about Y, so the default of 0 shows the
     * model turned half a turn from its raw model orientation.
     */
    float previewYaw = 0f;

    /**
     * Degrees. buildPreviewMatrix rotates about X by the negated value, so the default of 20
     * becomes a -20 degree rotation in matrix terms.
     */
    float previewPitch = 20f;

    float selectedPreviewYaw = -24f;

    float selectedPreviewPitch = 12f;

    /**
     * Multiplier applied by computePreviewTransform after the automatic fit; 2 doubles the pixel
     * scale. The product is then passed to Mth.m_14036_ with 0.005 and 4096.
     */
    float previewZoom = 1f;

    boolean isDraggingPreview = false;

    boolean isDraggingSelectedPreview = false;

    /**
     * Última posición conocida del mouse.
     */
    double lastMouseX;

    /**
     * Última posición conocida del mouse.
     */
    double lastMouseY;

    /**
     * Scroll actual de la bolsa/inventario.
     */
    int bagScroll = 0;

    /**
     * Texto actual del buscador de la bolsa.
     * Vacío significa “mostrar todo”.
     */
    String bagSearchQuery = "";

    /**
     * Índice de parte hovered en la bolsa.
     */
    int hoveredBagIndex = -1;

    /**
     * A non-null value is one of the three conditions that isDragging checks.
     */
    ChimerifyPart draggingPart = null;

    ChimerifyPart selectedPreviewPart = null;

    ChimerifyPart hoveredPreviewPart = null;

    int dragStartIndex = -1;

    boolean pendingPartDrag = false;

    int pendingDragIndex = -1;

    double pendingDragStartX = 0.0D;

    double pendingDragStartY = 0.0D;

    boolean layoutClearedByReset = false;

    boolean bodySlotClearedManually = false;

    boolean isMutating = false;

    float mutationProgress = 0.0f;

    int mutationTicks = 0;

    /**
     * Unlike isMutating, mutationProgress and mutationTicks, this value is not reset by
     * clearDrafts, so a changed duration survives a draft reset.
     */
    int mutationDuration = 40;

    /**
     * Preview rectangle in screen pixels. isInPreviewArea, isInBodyArea and
     * isInSelectedPreviewArea all derive their hit boxes from these four values.
     */
    int previewX;

    int previewY;

    int previewW;

    int previewH;

    /**
     * Bag list rectangle tested by isInBagArea, edges inclusive.
     */
    int listX;

    int listY;

    int listW;

    int listH;

    int guiLeft;

    int guiTop;

    /**
     * findSocketAtPreview scans this list and skips null entries and refs whose hasCapacity is
     * false. When the list is empty it returns null at once.
     */
    final List<AttachRef> renderedSockets =
            new ArrayList<>();

    /**
     * findBestPartHitAtPreview reads this list, so while it is empty no part can be picked in the
     * preview.
     */
    final List<PartHitRef> renderedPartHits =
            new ArrayList<>();

    /**
     * Not cleared by clearDrafts.
     */
    final Map<ChimerifyPart, Bounds3f> runtimeBoundsCache =
            new HashMap<>();

    int hoveredSocketIndex = -1;

    PartHitRef hoveredDetachRef = null;

    /**
     * Equivalente draft de {@link ChimeraPartResolvers#resolveRootBody}
     *
     * @return ROOT BODY {@link ChimerifyPart}
     */
    @Nullable
    public ChimerifyPart getRootBody() {
        // Reads activeDraft at call time, so the result follows any change to the draft map.
        // resolveSocketReference, resolveOriginalSocketReference and the two-argument
        // isDetachableHitRef return null or false when this yields null.
        return ChimeraPartResolvers
                .resolveRootBody(activeDraft);
    }

    /**
     * Resetea los draft y el estado de mutación.
     */
    void clearDrafts() {
        // Only drafts, the revision hash, the two reset flags and the mutation counters are reset.
        // Selection, drag, camera and layout fields keep their values; resetSelection handles the
        // selection fields separately.
        activeDraft.clear();

        bindingsDraft.clear();

        bagDraft.clear();

        absorbedPartsRevisionHash =
                Long.MIN_VALUE;

        layoutClearedByReset = false;

        bodySlotClearedManually = false;

        isMutating = false;

        mutationProgress = 0.0f;

        mutationTicks = 0;
    }

    /**
     * Clears slot selection, bag selection and bag hover, using the same null and -1 values the
     * fields start with. Drag state and the selected or hovered preview parts are not touched.
     */
    void resetSelection() {
        selectedSlotId = null;

        selectedBagIndex = -1;

        hoveredBagIndex = -1;
    }

    /**
     * Indica si hay algún elemento del editor siendo arrastrado.
     *
     * @return true si hay arrastre activo
     */
    public boolean isDragging() {
        // Either preview rotation drag counts as dragging, not only dragging a part.
        return draggingPart != null
                || isDraggingPreview
                || isDraggingSelectedPreview;
    }

    /**
     * Same lookup that resolvePartLabelForBag uses, so labels in bag rows and elsewhere agree.
     */
    public static String getPartLabel(
            ChimerifyPart part
    ) {
        return ChimerifyLang.partLabelString(part);
    }

    public static String formatCanonicalName(
            CanonicalPartSlot slot
    ) {
        // Defaults the canonical index to 1.
        return formatCanonicalName(slot, 1);
    }

    public static String formatCanonicalName(
            CanonicalPartSlot slot,
            int canonicalIndex
    ) {
        return ChimerifyLang
                .canonicalSlot(slot, canonicalIndex)
                .getString();
    }

    public static String getPartCategoryLabel(
            ChimerifyPart.PartCategory category
    ) {
        return ChimerifyLang
                .partCategory(category)
                .getString();
    }

    /**
     * Builds up to two localized lines: one for a non-null elementTag and one for a positive
     * mutationLevel. A null part, or a part with neither, gives an empty list rather than null.
     */
    public static List<String> getAbilities(
            ChimerifyPart part
    ) {
        List<String> abilities =
                new ArrayList<>();

        if (part == null) {
            return abilities;
        }

        if (part.elementTag != null) {
            abilities.add(
                    ChimerifyLang
                            .tr(
                                    "editor.part.element",
                                    part.elementTag
                            )
                            .getString()
            );
        }

        if (part.mutationLevel > 0) {
            abilities.add(
                    ChimerifyLang
                            .tr(
                                    "editor.part.mutation",
                                    part.mutationLevel
                            )
                            .getString()
            );
        }

        return abilities;
    }

    /**
     * Groups bag parts first by entity label, then by part label, and flattens the groups into
     * header rows and part rows. The TreeMap with CASE_INSENSITIVE_ORDER sorts entity groups
     * alphabetically and merges labels that differ only in case. Each part row collects every bag
     * index with the same label under that entity, so three identical wings become one row holding
     * indices such as 0, 3 and 5. Search keeps a whole entity when its label matches, otherwise
     * only the matching rows; an entity with no surviving rows gets no header.
     */
    public static List<BagDisplayRow> buildBagDisplayRows(
            EditorState state
    ) {
        TreeMap<String, BagEntityGroup> groupedEntities =
                new TreeMap<>(
                        String.CASE_INSENSITIVE_ORDER
                );

        // i is the position in bagDraft, which addBagIndex stores so a row can later be mapped
        // back to concrete bag entries.
        for (
                int i = 0;
                i < state.bagDraft.size();
                i++
        ) {
            ChimerifyPart part =
                    state.bagDraft.get(i);

            String entityPath =
                    resolveEntityPathForBag(part);

            String partLabel =
                    resolvePartLabelForBag(part);

            BagEntityGroup entityGroup =
                    groupedEntities.computeIfAbsent(
                            entityPath,
                            label -> new BagEntityGroup(label)
                    );

            // Rows are looked up by part label within the entity group, so different part objects
            // with equal labels share one row. The first part seen becomes the row's
            // representative part.
            BagDisplayRow row =
                    entityGroup.partGroups.get(partLabel);

            if (row == null) {
                row =
                        BagDisplayRow.partGroup(
                                entityPath,
                                partLabel,
                                part
                        );

                entityGroup.partGroups.put(
                        partLabel,
                        row
                );
            }

            row.addBagIndex(i);
        }

        // Blank or whitespace-only queries normalize to an empty string, which turns filtering
        // off.
        String normalizedQuery =
                normalizeSearchQuery(
                        state != null
                                ? state.bagSearchQuery
                                : ""
                );

        boolean hasQuery =
                !normalizedQuery.isEmpty();

        List<BagDisplayRow> displayRows =
                new ArrayList<>();

        for (
                BagEntityGroup entityGroup :
                groupedEntities.values()
        ) {
            // When the entity label contains the query, every part row of that entity is kept
            // without testing the rows individually. For example, the query "wol" against "Wolf"
            // keeps all wolf rows.
            boolean entityMatch =
                    !hasQuery
                            || normalizeSearchQuery(
                            entityGroup.entityPath
                    ).contains(normalizedQuery);

            List<BagDisplayRow> matchedParts =
                    new ArrayList<>();

            for (
                    BagDisplayRow row :
                    entityGroup.partGroups.values()
            ) {
                if (
                        !entityMatch
                                && !matchesBagRowSearch(
                                row,
                                normalizedQuery
                        )
                ) {
                    continue;
                }

                matchedParts.add(row);
            }

            // Entities with nothing left to show are skipped entirely, so no empty header is
            // emitted.
            if (matchedParts.isEmpty()) {
                continue;
            }

            displayRows.add(
                    BagDisplayRow.entityHeader(
                            entityGroup.entityPath
                    )
            );

            displayRows.addAll(
                    matchedParts
            );
        }

        return displayRows;
    }

    /**
     * Tests a row against an already normalized query. It checks, in order, the row label, then
     * the part's display name, original name and source path, each normalized the same way. A null
     * row or an empty query counts as a match, and a row without a part can match only through its
     * label.
     */
    private static boolean matchesBagRowSearch(
            BagDisplayRow row,
            String normalizedQuery
    ) {
        if (
                row == null
                        || normalizedQuery == null
                        || normalizedQuery.isEmpty()
        ) {
            return true;
        }

        if (
                normalizeSearchQuery(
                        row.partLabel
                ).contains(normalizedQuery)
        ) {
            return true;
        }

        if (row.part != null) {
            if (
                    normalizeSearchQuery(
                            row.part.getDisplayName()
                    ).contains(normalizedQuery)
            ) {
                return true;
            }

            if (
                    normalizeSearchQuery(
                            row.part.getOriginalName()
                    ).contains(normalizedQuery)
            ) {
                return true;
            }

            return normalizeSearchQuery(
                    row.part.getSourcePath()
            ).contains(normalizedQuery);
        }

        return false;
    }

    /**
     * Trims and lowercases with Locale.ROOT, so matching does not depend on the user's locale.
     * null becomes an empty string, which callers treat as no query.
     */
    private static String normalizeSearchQuery(
            String text
    ) {
        if (text == null) {
            return "";
        }

        return text
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Chooses the entity group label for a bag part. Tags starting with "starter_player:" (any
     * case, after trimming) go to a player group. A remainder of "p1:arm" splits into two pieces,
     * so the group uses "p1". An empty remainder uses the generic player label. A remainder
     * without a second piece, such as "p1", uses the other-player label with the whole remainder.
     * Otherwise the entity type name is used when present, and the generic unknown label comes
     * last.
     */
    private static String resolveEntityPathForBag(
            ChimerifyPart part
    ) {
        if (
                part != null
                        && part.elementTag != null
        ) {
            String elementTag =
                    part.elementTag.trim();

            String starterPrefix =
                    "starter_player:";

            // regionMatches with ignoreCase set to true, so "Starter_Player:" also matches.
            if (
                    elementTag.regionMatches(
                            true,
                            0,
                            starterPrefix,
                            0,
                            starterPrefix.length()
                    )
            ) {
                String remainder =
                        elementTag
                                .substring(
                                        starterPrefix.length()
                                )
                                .trim();

                // String.split drops trailing empty strings, so "p1:" yields a single piece and
                // falls through to the other-player label below.
                String[] parts =
                        remainder.split(":");

                if (parts.length >= 2) {
                    String playerName =
                            parts[0].trim();

                    return ChimerifyLang
                            .playerGroupLabel(playerName)
                            .getString();
                }

                if (remainder.isEmpty()) {
                    return ChimerifyLang
                            .playerGroupLabel(null)
                            .getString();
                }

                return ChimerifyLang
                        .playerGroupOtherLabel(remainder)
                        .getString();
            }
        }

        // The m_135815_ checks guard the entity-name lookup against a null or empty value; when
        // either check fails, the unknown label is used instead.
        if (
                part != null
                        && part.entityType != null
                        && part.entityType.m_135815_() != null
                        && !part.entityType.m_135815_().isEmpty()
        ) {
            return ChimerifyLang.entityNameString(
                    part.entityType,
                    null
            );
        }

        return ChimerifyLang
                .tr("generic.unknown")
                .getString();
    }

    private static String resolvePartLabelForBag(
            ChimerifyPart part
    ) {
        return ChimerifyLang.partLabelString(part);
    }

    /**
     * Copies by a round trip through toNBT and fromNBT, so the copy holds exactly what the NBT
     * form stores. null stays null.
     */
    public static ChimerifyPart clonePart(
            ChimerifyPart part
    ) {
        if (part == null) {
            return null;
        }

        return ChimerifyPart.fromNBT(
                part.toNBT()
        );
    }

    /**
     * Counts only receiving sockets: null entries and plugs are skipped. A part with two sockets
     * and one plug returns 2.
     */
    public static int countSockets(
            ChimerifyPart part
    ) {
        if (
                part == null
                        || part.sockets == null
        ) {
            return 0;
        }

        int count = 0;

        for (
                ChimerifyPart.Socket socket :
                part.sockets
        ) {
            if (
                    socket == null
                            || socket.isPlug
            ) {
                continue;
            }

            count++;
        }

        return count;
    }

    /**
     * Falls back to the generic part category text when getPartLabel yields null.
     */
    public static String safePartName(
            ChimerifyPart part
    ) {
        String label =
                getPartLabel(part);

        return label != null
                ? label
                : ChimerifyLang
                .tr("part.category.part")
                .getString();
    }

    /**
     * Formats with one decimal using the default locale. 1.25f gives "1.3" under an English
     * locale, and other locales may use a comma as the separator.
     */
    public static String formatSize(
            float s
    ) {
        return String
                .format("%.1f", s);
    }

    /**
     * Builds the box by passing the two given points through include, so the result is built the
     * same way as every other Bounds3f here.
     */
    public static Bounds3f toBounds3f(
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ
    ) {
        Bounds3f out =
                new Bounds3f();

        out.include(
                minX,
                minY,
                minZ
        );

        out.include(
                maxX,
                maxY,
                maxZ
        );

        return out;
    }

    /**
     * Largest extent of the unrotated cube bounds; a box of 2 by 5 by 3 returns 5. Parts without
     * valid bounds return 1.0, so callers such as findOriginalSocketChild never receive a zero or
     * undefined size from this.
     */
    public static float calculateMaxSide(
            ChimerifyPart part
    ) {
        Bounds3f b =
                computePartLocalBounds(part);

        if (!b.isValid()) {
            return 1.0f;
        }

        return Math.max(
                b.maxX - b.minX,
                Math.max(
                        b.maxY - b.minY,
                        b.maxZ - b.minZ
                )
        );
    }

    /**
     * Box around all cubes in the part's own space, built from each cube's origin and its origin
     * plus size. A null part or null cube list returns an empty Bounds3f, which callers check with
     * isValid.
     */
    public static Bounds3f computePartLocalBounds(
            ChimerifyPart part
    ) {
        Bounds3f out =
                new Bounds3f();

        if (
                part == null
                        || part.cubes == null
        ) {
            return out;
        }

        for (
                ChimerifyPart.CubeDefinition cube :
                part.cubes
        ) {
            out.include(
                    cube.originX,
                    cube.originY,
                    cube.originZ
            );

            out.include(
                    cube.originX
                            + cube.sizeX,
                    cube.originY
                            + cube.sizeY,
                    cube.originZ
                            + cube.sizeZ
            );
        }

        return out;
    }

    /**
     * Same box after rotating the part: all eight corners of every cube are rotated by the part
     * rotation from RigTransforms and then enclosed. The result is axis-aligned in the rotated
     * frame and can be larger than the cubes themselves. A unit cube turned 45 degrees about Y
     * spans about 1.414 on X and Z.
     */
    public static Bounds3f computePartLocalBounds(
            ChimerifyPart part,
            float rotX,
            float rotY,
            float rotZ
    ) {
        Bounds3f out =
                new Bounds3f();

        if (
                part == null
                        || part.cubes == null
        ) {
            return out;
        }

        Matrix4f m =
                new Matrix4f();

        RigTransforms.applyPartRotation(
                m,
                rotX,
                rotY,
                rotZ
        );

        for (
                ChimerifyPart.CubeDefinition cube :
                part.cubes
        ) {
            float minX =
                    cube.originX;

            float minY =
                    cube.originY;

            float minZ =
                    cube.originZ;

            float maxX =
                    cube.originX
                            + cube.sizeX;

            float maxY =
                    cube.originY
                            + cube.sizeY;

            float maxZ =
                    cube.originZ
                            + cube.sizeZ;

            float[] xs =
                    {
                            minX,
                            maxX
                    };

            float[] ys =
                    {
                            minY,
                            maxY
                    };

            float[] zs =
                    {
                            minZ,
                            maxZ
                    };

            for (float x : xs) {
                for (float y : ys) {
                    for (float z : zs) {
                        Vector4f p =
                                new Vector4f(
                                        x,
                                        y,
                                        z,
                                        1f
                                );

                        // With w = 1 the corner is treated as a position, so any translation in
                        // the matrix applies as well.
                        p.mul(m);

                        out.include(
                                p.x,
                                p.y,
                                p.z
                        );
                    }
                }
            }
        }

        return out;
    }

    /**
     * Rebuilds the box stored on the ref. For refs from collectAttachRefsRecursive these fields
     * hold the owner part's cube bounds, so this is the owner's box, not a box around the socket
     * point.
     */
    public static Bounds3f computeSocketBounds(
            AttachRef ref
    ) {
        return toBounds3f(
                ref.localMinX,
                ref.localMinY,
                ref.localMinZ,
                ref.localMaxX,
                ref.localMaxY,
                ref.localMaxZ
        );
    }

    /**
     * Square root of the projected screen-box area, giving a size in pixels that grows linearly
     * with zoom; 400 square pixels gives 20. A null ref gives 0.
     */
    public static float computeStableProjectedSize(
            PartHitRef ref
    ) {
        if (ref == null) {
            return 0.0f;
        }

        return (float) Math.sqrt(ref.area);
    }

    /**
     * Depth-first search by reference identity through children, returning true as soon as target
     * is reached. An equal but distinct part object does not count.
     */
    public static boolean isPartInTree(
            ChimerifyPart root,
            ChimerifyPart target
    ) {
        if (
                root == null
                        || target == null
        ) {
            return false;
        }

        if (root == target) {
            return true;
        }

        if (root.children == null) {
            return false;
        }

        for (
                ChimerifyPart child :
                root.children.values()
        ) {
            if (isPartInTree(
                    child,
                    target
            )) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the index of the nearest socket with capacity whose screen point lies within radius
     * pixels of the mouse, or -1. Distances are compared squared: with radius 6, a socket 5 pixels
     * away qualifies (25 ≤ 36) and one 7 pixels away does not (49). Ties keep the earlier index
     * because the comparison is strict.
     */
    public static int findSocketHitIndex(
            List<AttachRef> sockets,
            int mouseX,
            int mouseY,
            float radius
    ) {
        int bestIndex = -1;

        float bestDist =
                Float.MAX_VALUE;

        float radiusSq =
                radius * radius;

        for (
                int i = 0;
                i < sockets.size();
                i++
        ) {
            AttachRef ref =
                    sockets.get(i);

            if (!ref.hasCapacity()) {
                continue;
            }

            float dx =
                    ref.screenX - mouseX;

            float dy =
                    ref.screenY - mouseY;

            float dist2 =
                    dx * dx + dy * dy;

            if (
                    dist2 <= radiusSq
                            && dist2 < bestDist
            ) {
                bestDist =
                        dist2;

                bestIndex = i;
            }
        }

        return bestIndex;
    }

    /**
     * Returns the nearest ref in owner-local space by centre distance, counting only distances
     * strictly below maxDist. A ref exactly at maxDist is ignored, and null is returned when none
     * is closer. Unlike the screen-space searches, capacity is not checked here.
     */
    public static AttachRef findClosestAttachRef(
            List<AttachRef> refs,
            float x,
            float y,
            float z,
            float maxDist
    ) {
        AttachRef best =
                null;

        float bestDist2 =
                maxDist * maxDist;

        for (AttachRef ref : refs) {
            float dx =
                    ref.localCenterX - x;

            float dy =
                    ref.localCenterY - y;

            float dz =
                    ref.localCenterZ - z;

            float d2 =
                    dx * dx
                            + dy * dy
                            + dz * dz;

            if (d2 < bestDist2) {
                bestDist2 = d2;

                best = ref;
            }
        }

        return best;
    }

    /**
     * Strict comparison of getSize values, so a child the same size as its parent is rejected.
     * null on either side returns false.
     */
    public static boolean isChildSmaller(
            ChimerifyPart parent,
            ChimerifyPart child
    ) {
        if (
                parent == null
                        || child == null
        ) {
            return false;
        }

        return child.getSize()
                < parent.getSize();
    }

    /**
     * A canonical slot overrides the stored category: HEAD and BODY map directly, and every other
     * slot becomes LIMB.
     */
    public static ChimerifyPart.PartCategory resolveAttachCategory(
            ChimerifyPart part
    ) {
        if (part == null) {
            return null;
        }

        return part.getCanonicalSlot() != null
                ? toPartCategory(
                part.getCanonicalSlot()
        )
                : part.getPartCategory();
    }

    private static ChimerifyPart.PartCategory toPartCategory(
            CanonicalPartSlot slot
    ) {
        if (slot
                == CanonicalPartSlot.HEAD
        ) {
            return ChimerifyPart
                    .PartCategory.HEAD;
        }

        if (slot
                == CanonicalPartSlot.BODY
        ) {
            return ChimerifyPart
                    .PartCategory.BODY;
        }

        return ChimerifyPart
                .PartCategory.LIMB;
    }

    /**
     * A part whose resolved category is BODY, or that has no category at all, cannot hang from a
     * socket.
     */
    public static boolean canAttachAsChild(
            ChimerifyPart part
    ) {
        ChimerifyPart.PartCategory category =
                resolveAttachCategory(part);

        return category != null
                && category
                != ChimerifyPart
                .PartCategory.BODY;
    }

    /**
     * All four checks must pass: the socket has an owner, the child is not a body, the socket has
     * free capacity, and the child is strictly smaller than the owner.
     */
    public static boolean canAttachToSocket(
            AttachRef target,
            ChimerifyPart child
    ) {
        if (
                target == null
                        || target.owner == null
                        || child == null
        ) {
            return false;
        }

        if (
                !canAttachAsChild(child)
        ) {
            return false;
        }

        if (!target.hasCapacity()) {
            return false;
        }

        return isChildSmaller(
                target.owner,
                child
        );
    }

    /**
     * Plugs are the sockets flagged isPlug; placement code seats them on a target socket centre
     * through computePlugAlignedPivot. Nulls are skipped, and list order follows the part's socket
     * list.
     */
    public static List<ChimerifyPart.Socket> collectPlugs(
            ChimerifyPart part
    ) {
        List<ChimerifyPart.Socket> plugs =
                new ArrayList<>();

        if (
                part == null
                        || part.sockets == null
        ) {
            return plugs;
        }

        for (
                ChimerifyPart.Socket s :
                part.sockets
        ) {
            if (
                    s != null
                            && s.isPlug
            ) {
                plugs.add(s);
            }
        }

        return plugs;
    }

    /**
     * Children attached in the editor are stored under keys with this case-sensitive prefix. Many
     * helpers use it to tell those children apart from a part's built-in children.
     */
    public static boolean isRuntimeAttachmentKey(
            String key
    ) {
        return key != null
                && key.startsWith(
                "runtime:"
        );
    }

    /**
     * Direction a socket faces away from its owner. The stored normal is normalized when its
     * length is above 0.001. Otherwise the fallback is the offset from the centre of the ref's
     * bounds to the socket, returned as given rather than normalized. A null ref gives +Y.
     * Example: a zero normal, bounds centre (0,4,0) and socket (0,8,0) give (0,4,0).
     */
    public static Vector3f resolveSocketOutwardNormal(
            AttachRef target
    ) {
        if (target == null) {
            return new Vector3f(
                    0f,
                    1f,
                    0f
            );
        }

        float centerX =
                (target.localMinX
                        + target.localMaxX)
                        * 0.5f;

        float centerY =
                (target.localMinY
                        + target.localMaxY)
                        * 0.5f;

        float centerZ =
                (target.localMinZ
                        + target.localMaxZ)
                        * 0.5f;

        return safeDirection(
                target.normalX,
                target.normalY,
                target.normalZ,
                target.localCenterX
                        - centerX,
                target.localCenterY
                        - centerY,
                target.localCenterZ
                        - centerZ
        );
    }

    /**
     * Blends the preferred direction with the radial direction from the owner's cube centre to the
     * socket, giving an exit direction that leans away from the body. With preferred (0,1,0) and
     * radial (1,0,0), the sum normalizes to about (0.707, 0.707, 0). If the owner has no valid
     * bounds, the normalized preferred direction (or +Y) is returned.
     */
    public static Vector3f computeDesiredOutwardDirection(
            AttachRef target,
            Vector3f preferredOutward
    ) {
        Vector3f def =
                safeDirection(
                        preferredOutward !=
                                null
                                ? preferredOutward.x
                                : 0f,
                        preferredOutward !=
                                null
                                ? preferredOutward.y
                                : 1f,
                        preferredOutward !=
                                null
                                ? preferredOutward.z
                                : 0f,
                        0f,
                        1f,
                        0f
                );

        if (
                target == null
                        || target.owner == null
        ) {
            return def;
        }

        // Owner bounds are recomputed from the owner's unrotated cubes rather than read from the
        // ref.
        Bounds3f ownerBounds =
                computePartLocalBounds(
                        target.owner
                );

        if (
                !ownerBounds.isValid()
        ) {
            return def;
        }

        float cx =
                (ownerBounds.minX
                        + ownerBounds.maxX)
                        * 0.5f;

        float cy =
                (ownerBounds.minY
                        + ownerBounds.maxY)
                        * 0.5f;

        float cz =
                (ownerBounds.minZ
                        + ownerBounds.maxZ)
                        * 0.5f;

        // A socket exactly at the owner's centre gives a zero radial vector, which falls back to
        // def.
        Vector3f radial =
                safeDirection(
                        target.localCenterX
                                - cx,
                        target.localCenterY
                                - cy,
                        target.localCenterZ
                                - cz,
                        def.x,
                        def.y,
                        def.z
                );

        Vector3f mixed =
                new Vector3f(def)
                        .add(radial);

        // If def and radial point in opposite directions and cancel out, the result falls back to
        // radial.
        return safeDirection(
                mixed.x,
                mixed.y,
                mixed.z,
                radial.x,
                radial.y,
                radial.z
        );
    }

    /**
     * Builds the obstacles for a new child: one axis-aligned box per part in each built-in child
     * subtree of parent, in parent space. Children under runtime keys are skipped at this level.
     * Runtime children deeper inside a built-in subtree are still included, because the recursion
     * does not filter keys. The parent's own cubes are not blockers, so a child may rest against
     * the owner's surface.
     */
    public static List<LocalAabb> collectAttachBlockers(
            ChimerifyPart parent
    ) {
        List<LocalAabb> blockers =
                new ArrayList<>();

        if (
                parent == null
                        || parent.children == null
        ) {
            return blockers;
        }

        for (
                Map.Entry<
                        String,
                        ChimerifyPart
                        > entry :
                parent.children
                        .entrySet()
        ) {
            String key =
                    entry.getKey();

            if (
                    isRuntimeAttachmentKey(
                            key
                    )
            ) {
                continue;
            }

            ChimerifyPart sibling =
                    entry.getValue();

            if (sibling == null) {
                continue;
            }

            // Each sibling's chain starts from identity, so its boxes end up in the parent's local
            // frame, the same frame that socket centres use.
            Matrix4f m =
                    new Matrix4f();

            RigTransforms
                    .applyPartTransform(
                            m,
                            sibling.basePivotX,
                            sibling.basePivotY,
                            sibling.basePivotZ,
                            sibling.baseRotX,
                            sibling.baseRotY,
                            sibling.baseRotZ
                    );

            collectBlockerBoxesRecursive(
                    blockers,
                    sibling,
                    m
            );
        }

        return blockers;
    }

    /**
     * Adds one box per part that has cubes, enclosing all of its cubes after the accumulated
     * transform. It then recurses into the children with a copy of the matrix. A part whose cubes
     * give no valid box adds nothing, but its children are still visited.
     */
    private static void collectBlockerBoxesRecursive(
            List<LocalAabb> out,
            ChimerifyPart part,
            Matrix4f current
    ) {
        if (part == null) {
            return;
        }

        if (part.cubes != null) {
            Bounds3f transformed =
                    new Bounds3f();

            for (
                    ChimerifyPart.CubeDefinition
                            cube :
                    part.cubes
            ) {
                includeCube(
                        current,
                        transformed,
                        cube.originX,
                        cube.originY,
                        cube.originZ,
                        cube.originX
                                + cube.sizeX,
                        cube.originY
                                + cube.sizeY,
                        cube.originZ
                                + cube.sizeZ
                );
            }

            if (
                    transformed.isValid()
            ) {
                out.add(
                        createLocalAabb(
                                transformed,
                                0f,
                                0f,
                                0f
                        )
                );
            }
        }

        if (part.children != null) {
            for (
                    ChimerifyPart child :
                    part.children.values()
            ) {
                // Copying current leaves the caller's matrix unchanged for the next sibling in the
                // loop.
                Matrix4f childM =
                        new Matrix4f(
                                current
                        );

                RigTransforms
                        .applyPartTransform(
                                childM,
                                child.basePivotX,
                                child.basePivotY,
                                child.basePivotZ,
                                child.baseRotX,
                                child.baseRotY,
                                child.baseRotZ
                        );

                collectBlockerBoxesRecursive(
                        out,
                        child,
                        childM
                );
            }
        }
    }

    /**
     * Transforms all eight corners and includes each one, so the output encloses the transformed
     * box. Two opposite corners alone would miss part of the extent once the matrix rotates.
     */
    private static void includeCube(
            Matrix4f transform,
            Bounds3f out,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ
    ) {
        float[] xs =
                {
                        minX,
                        maxX
                };

        float[] ys =
                {
                        minY,
                        maxY
                };

        float[] zs =
                {
                        minZ,
                        maxZ
                };

        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    Vector4f p =
                            new Vector4f(
                                    x,
                                    y,
                                    z,
                                    1f
                            );

                    p.mul(transform);

                    out.include(
                            p.x,
                            p.y,
                            p.z
                    );
                }
            }
        }
    }

    /**
     * Copies the box and shifts it by the pivot. Blockers use a zero pivot, while overlap tests
     * shift a rotated child box to its candidate pivot.
     */
    public static LocalAabb createLocalAabb(
            Bounds3f bounds,
            float pivotX,
            float pivotY,
            float pivotZ
    ) {
        LocalAabb aabb =
                new LocalAabb();

        aabb.minX =
                bounds.minX
                        + pivotX;

        aabb.minY =
                bounds.minY
                        + pivotY;

        aabb.minZ =
                bounds.minZ
                        + pivotZ;

        aabb.maxX =
                bounds.maxX
                        + pivotX;

        aabb.maxY =
                bounds.maxY
                        + pivotY;

        aabb.maxZ =
                bounds.maxZ
                        + pivotZ;

        return aabb;
    }

    /**
     * Total overlap volume between the child's rotated bounds, moved to the pivot, and each
     * blocker box. Overlaps are summed per blocker, so space shared by two blockers counts twice.
     * Example: a child box of [0,2] on every axis against a blocker of [1,3] gives 1 × 1 × 1 = 1.
     * No blockers yield 0. A child without valid bounds yields positive infinity, so it always
     * scores worst.
     */
    public static float overlapVolumeAtPlacement(
            ChimerifyPart child,
            List<LocalAabb> blockers,
            float pivotX,
            float pivotY,
            float pivotZ,
            float rotX,
            float rotY,
            float rotZ
    ) {
        if (
                child == null
                        || blockers ==
                        null
                        || blockers
                        .isEmpty()
        ) {
            return 0f;
        }

        Bounds3f cb =
                computePartLocalBounds(
                        child,
                        rotX,
                        rotY,
                        rotZ
                );

        if (!cb.isValid()) {
            return Float
                    .POSITIVE_INFINITY;
        }

        LocalAabb cand =
                createLocalAabb(
                        cb,
                        pivotX,
                        pivotY,
                        pivotZ
                );

        float total =
                0f;

        for (
                LocalAabb b : blockers
        ) {
            float ox =
                    Math.min(
                            cand.maxX,
                            b.maxX
                    )
                            -
                            Math.max(
                                    cand.minX,
                                    b.minX
                            );

            float oy =
                    Math.min(
                            cand.maxY,
                            b.maxY
                    )
                            -
                            Math.max(
                                    cand.minY,
                                    b.minY
                            );

            float oz =
                    Math.min(
                            cand.maxZ,
                            b.maxZ
                    )
                            -
                            Math.max(
                                    cand.minZ,
                                    b.minZ
                            );

            // Only positive extents on all three axes count; boxes that merely touch along a face
            // add nothing.
            if (
                    ox > 0f
                            &&
                            oy > 0f
                            &&
                            oz > 0f
            ) {
                total +=
                        ox * oy * oz;
            }
        }

        return total;
    }

    /**
     * Fraction of test points that lie inside any blocker, with faces counting as inside. Each
     * cube contributes nine points, its eight corners and its centre, rotated and shifted to the
     * pivot. Example: two cubes give 18 points, and if 9 fall inside some blocker the ratio is
     * 0.5. A point counts once even if several blockers contain it. A missing child, missing cubes
     * or no blockers give 0.
     */
    public static float computeControlPointInsideRatio(
            ChimerifyPart child,
            List<LocalAabb> blockers,
            float pivotX,
            float pivotY,
            float pivotZ,
            float rotX,
            float rotY,
            float rotZ
    ) {
        if (
                child == null
                        || blockers ==
                        null
                        || blockers
                        .isEmpty()
                        || child.cubes ==
                        null
        ) {
            return 0f;
        }

        int total = 0;
        int inside = 0;

        for (
                ChimerifyPart.CubeDefinition
                        cube :
                child.cubes
        ) {
            float minX =
                    cube.originX;

            float minY =
                    cube.originY;

            float minZ =
                    cube.originZ;

            float maxX =
                    cube.originX
                            + cube.sizeX;

            float maxY =
                    cube.originY
                            + cube.sizeY;

            float maxZ =
                    cube.originZ
                            + cube.sizeZ;

            float[][] points =
                    {
                            {
                                    minX,
                                    minY,
                                    minZ
                            },
                            {
                                    minX,
                                    minY,
                                    maxZ
                            },
                            {
                                    minX,
                                    maxY,
                                    minZ
                            },
                            {
                                    minX,
                                    maxY,
                                    maxZ
                            },
                            {
                                    maxX,
                                    minY,
                                    minZ
                            },
                            {
                                    maxX,
                                    minY,
                                    maxZ
                            },
                            {
                                    maxX,
                                    maxY,
                                    minZ
                            },
                            {
                                    maxX,
                                    maxY,
                                    maxZ
                            },
                            {
                                    (minX
                                            + maxX)
                                            * 0.5f,
                                    (minY
                                            + maxY)
                                            * 0.5f,
                                    (minZ
                                            + maxZ)
                                            * 0.5f
                            }
                    };

            // Each point is rotated about the part origin and then offset by the pivot, the same
            // order the overlap test uses for its box.
            for (float[] p : points) {
                Vector3f rp =
                        rotatePointByEuler(
                                p[0],
                                p[1],
                                p[2],
                                rotX,
                                rotY,
                                rotZ
                        );

                float wx =
                        rp.x
                                + pivotX;

                float wy =
                        rp.y
                                + pivotY;

                float wz =
                        rp.z
                                + pivotZ;

                total++;

                for (
                        LocalAabb b :
                        blockers
                ) {
                    if (
                            wx
                                    >=
                                    b.minX
                                    &&
                                    wx
                                            <=
                                            b.maxX
                                    &&
                                    wy
                                            >=
                                            b.minY
                                    &&
                                    wy
                                            <=
                                            b.maxY
                                    &&
                                    wz
                                            >=
                                            b.minZ
                                    &&
                                    wz
                                            <=
                                            b.maxZ
                    ) {
                        inside++;

                        break;
                    }
                }
            }
        }

        return total > 0
                ? (float) inside
                / total
                : 0f;
    }

    /**
     * Measures how far the child reaches past a limit along out, in units of the owner's size.
     * reach is the child-centre offset from the socket projected on out, plus half the child's box
     * diagonal. The limit is 1.15 times the owner's largest extent plus 0.55 times that half
     * diagonal. Example: owner extent 8, half diagonal 3, projection 10 give reach 13, limit 9.2 +
     * 1.65 = 10.85, result (13 - 10.85) / 8 ≈ 0.27. Results within the limit are 0.
     */
    public static float computeOutwardExcessNormalized(
            AttachRef target,
            ChimerifyPart child,
            float pivotX,
            float pivotY,
            float pivotZ,
            float rotX,
            float rotY,
            float rotZ,
            Vector3f out
    ) {
        Bounds3f cb =
                computePartLocalBounds(
                        child,
                        rotX,
                        rotY,
                        rotZ
                );

        if (
                !cb.isValid()
                        || target == null
        ) {
            return 0f;
        }

        // Largest extent of the ref's bounds. The divisor at the end has a floor of 0.001, so a
        // flat or empty box never divides by zero.
        float oScale =
                Math.max(
                        target.localMaxX
                                -
                                target.localMinX,
                        Math.max(
                                target.localMaxY
                                        -
                                        target.localMinY,
                                target.localMaxZ
                                        -
                                        target.localMinZ
                        )
                );

        // Half the box diagonal: a 2 by 2 by 1 box has diagonal sqrt(4 + 4 + 1) = 3, so the half
        // diagonal is 1.5.
        float cHalfDiag =
                (float) Math.sqrt(
                        Math.pow(
                                cb.maxX
                                        -
                                        cb.minX,
                                2.0
                        )
                                +
                                Math.pow(
                                        cb.maxY
                                                -
                                                cb.minY,
                                        2.0
                                )
                                +
                                Math.pow(
                                        cb.maxZ
                                                -
                                                cb.minZ,
                                2.0
                        )
                )
                        * 0.5f;

        float cx =
                (cb.minX
                        + cb.maxX)
                        * 0.5f
                        + pivotX;

        float cy =
                (cb.minY
                        + cb.maxY)
                        * 0.5f
                        + pivotY;

        float cz =
                (cb.minZ
                        + cb.maxZ)
                        * 0.5f
                        + pivotZ;

        // The projected centre offset plus the half diagonal bounds how far any point of the child
        // can reach along a unit out direction.
        float reach =
                (cx
                        -
                        target.localCenterX)
                        *
                        out.x
                        +
                        (cy
                                -
                                target.localCenterY)
                                *
                                out.y
                        +
                        (cz
                                -
                                target.localCenterZ)
                                *
                                out.z
                        +
                        cHalfDiag;

        float maxReach =
                oScale
                        *
                        1.15f
                        +
                        cHalfDiag
                                *
                                0.55f;

        return Math.max(
                0f,
                reach
                        - maxReach
        )
                / Math.max(
                0.001f,
                oScale
        );
    }

    /**
     * Rotates src by the Euler angles, normalizes it and compares it with dst. The result is one
     * minus their dot product, after Mth.m_14036_ with arguments -1 and 1. For a unit dst this is
     * 0 when aligned, 1 at a right angle and 2 when opposite.
     */
    public static float alignmentError(
            Vector3f src,
            Vector3f dst,
            float rotX,
            float rotY,
            float rotZ
    ) {
        Vector3f rotated =
                rotateVectorByEuler(
                        src.x,
                        src.y,
                        src.z,
                        rotX,
                        rotY,
                        rotZ
                );

        return 1f
                -
                Mth.m_14036_(
                        safeDirection(
                                rotated.x,
                                rotated.y,
                                rotated.z,
                                0f,
                                1f,
                                0f
                        )
                                .dot(
                                        dst
                                ),
                -1f,
                1f
        );
    }

    /**
     * Wraps the angle into -π to π by whole turns; 4.0 becomes 4.0 - 6.2832 ≈ -2.283. NaN fails
     * both comparisons and passes through unchanged.
     */
    public static float normalizeAngle(
            float angle
    ) {
        float out =
                angle;

        float pi =
                3.1415927f;

        float twoPi =
                pi * 2.0f;

        while (out > pi) {
            out -= twoPi;
        }

        while (out < -pi) {
            out += twoPi;
        }

        return out;
    }

    /**
     * Uses w = 1 (a position), whereas rotateVectorByEuler uses w = 0 (a direction); the two
     * differ only if the matrix carries translation.
     */
    public static Vector3f rotatePointByEuler(
            float x,
            float y,
            float z,
            float rotX,
            float rotY,
            float rotZ
    ) {
        Matrix4f rotation =
                new Matrix4f();

        RigTransforms.applyPartRotation(
                rotation,
                rotX,
                rotY,
                rotZ
        );

        Vector4f point =
                new Vector4f(
                        x,
                        y,
                        z,
                        1f
                );

        point.mul(rotation);

        return new Vector3f(
                point.x,
                point.y,
                point.z
        );
    }

    /**
     * Used for normals and reference axes, which must not pick up any translation in the matrix.
     */
    public static Vector3f rotateVectorByEuler(
            float x,
            float y,
            float z,
            float rotX,
            float rotY,
            float rotZ
    ) {
        Matrix4f rotation =
                new Matrix4f();

        RigTransforms.applyPartRotation(
                rotation,
                rotX,
                rotY,
                rotZ
        );

        Vector4f vector =
                new Vector4f(
                        x,
                        y,
                        z,
                        0f
                );

        vector.mul(rotation);

        return new Vector3f(
                vector.x,
                vector.y,
                vector.z
        );
    }

    /**
     * Normalizes (x,y,z) unless its squared length is at most 1e-6 (length 0.001 or less). In that
     * case the default components are returned exactly as passed, without normalizing. Passing a
     * unit default therefore guarantees a unit result, which most callers rely on.
     */
    public static Vector3f safeDirection(
            float x,
            float y,
            float z,
            float defaultX,
            float defaultY,
            float defaultZ
    ) {
        float lenSq =
                x * x
                        + y * y
                        + z * z;

        if (
                lenSq
                        <= 1e-6f
        ) {
            return new Vector3f(
                    defaultX,
                    defaultY,
                    defaultZ
            );
        }

        float inv =
                1f
                        /
                        (float)
                                Math.sqrt(
                                        lenSq
                                );

        return new Vector3f(
                x
                        * inv,
                y
                        * inv,
                z
                        * inv
        );
    }

    /**
     * Returns a unit vector at right angles to axis, preferring the component of preferred that
     * lies in the plane normal to axis. If preferred is parallel to axis, +X is projected instead,
     * and then +Z. Example: axis (0,1,0) with preferred (0,1,0) projects to zero, so +X gives
     * (1,0,0).
     */
    public static Vector3f perpendicularReference(
            Vector3f axis,
            Vector3f preferred
    ) {
        Vector3f safeAxis =
                safeDirection(
                        axis.x,
                        axis.y,
                        axis.z,
                        0f,
                        1f,
                        0f
                );

        Vector3f projected =
                projectOntoPlane(
                        preferred !=
                                null
                                ? preferred
                                : new Vector3f(
                                0f,
                                1f,
                                0f
                        ),
                        safeAxis
                );

        if (
                projected.lengthSquared()
                        > 1e-6f
        ) {
            return safeDirection(
                    projected.x,
                    projected.y,
                    projected.z,
                    1f,
                    0f,
                    0f
            );
        }

        projected =
                projectOntoPlane(
                        new Vector3f(
                                1f,
                                0f,
                                0f
                        ),
                        safeAxis
                );

        if (
                projected.lengthSquared()
                        > 1e-6f
        ) {
            return safeDirection(
                    projected.x,
                    projected.y,
                    projected.z,
                    0f,
                    0f,
                    1f
            );
        }

        projected =
                projectOntoPlane(
                        new Vector3f(
                                0f,
                                0f,
                                1f
                        ),
                        safeAxis
                );

        return safeDirection(
                projected.x,
                projected.y,
                projected.z,
                1f,
                0f,
                0f
        );
    }

    /**
     * Removes the component along planeNormal using v - (v·n) n. The result lies in the plane only
     * when planeNormal has unit length. The input vector is copied, not modified.
     */
    public static Vector3f projectOntoPlane(
            Vector3f vector,
            Vector3f planeNormal
    ) {
        float dot =
                vector.dot(
                        planeNormal
                );

        return new Vector3f(
                vector
        ).fma(
                -dot,
                planeNormal
        );
    }

    /**
     * Angle from from to to around axis, after both are flattened into the plane normal to axis.
     * atan2 of the axis component of their cross product and of their dot product gives a value in
     * -π to π, signed by the right-hand rule about axis. Example: axis +Y, from +X and to -Z give
     * +π/2, since (1,0,0) × (0,0,-1) = (0,1,0).
     */
    public static float signedAngleAroundAxis(
            Vector3f from,
            Vector3f to,
            Vector3f axis
    ) {
        Vector3f safeAxis =
                safeDirection(
                        axis.x,
                        axis.y,
                        axis.z,
                        0f,
                        1f,
                        0f
                );

        Vector3f fPlanar =
                safeDirection(
                        projectOntoPlane(
                                from,
                                safeAxis
                        ).x,
                        projectOntoPlane(
                                from,
                                safeAxis
                        ).y,
                        projectOntoPlane(
                                from,
                                safeAxis
                        ).z,
                        1f,
                        0f,
                        0f
                );

        Vector3f tPlanar =
                safeDirection(
                        projectOntoPlane(
                                to,
                                safeAxis
                        ).x,
                        projectOntoPlane(
                                to,
                                safeAxis
                        ).y,
                        projectOntoPlane(
                                to,
                                safeAxis
                        ).z,
                        1f,
                        0f,
                        0f
                );

        Vector3f cross =
                new Vector3f(
                        fPlanar
                ).cross(
                        tPlanar
                );

        float sin =
                safeAxis.dot(
                        cross
                );

        float cos =
                Mth.m_14036_(
                        fPlanar.dot(
                                tPlanar
                        ),
                        -1f,
                        1f
                );

        return (float)
                Math.atan2(
                        sin,
                        cos
                );
    }

    /**
     * Shortest rotation turning from onto to. A degenerate from counts as +Y and a degenerate to
     * as -Y. Nearly equal directions (dot ≥ 0.999999) give identity. Nearly opposite directions
     * get a half turn about an axis from perpendicularReference, because their cross product would
     * be near zero. Otherwise the axis is from × to and the angle is acos(dot).
     */
    public static Quaternionf quaternionFromTo(
            Vector3f from,
            Vector3f to
    ) {
        Vector3f fN =
                safeDirection(
                        from.x,
                        from.y,
                        from.z,
                        0f,
                        1f,
                        0f
                );

        Vector3f tN =
                safeDirection(
                        to.x,
                        to.y,
                        to.z,
                        0f,
                        -1f,
                        0f
                );

        float dot =
                Mth.m_14036_(
                        fN.dot(
                                tN
                        ),
                        -1f,
                        1f
                );

        if (
                dot
                        >= 0.999999f
        ) {
            return new Quaternionf();
        }

        if (
                dot
                        <= -0.999999f
        ) {
            Vector3f axis =
                    perpendicularReference(
                            fN,
                            new Vector3f(
                                    0f,
                                    1f,
                                    0f
                            )
                    );

            return new Quaternionf()
                    .rotateAxis(
                            3.1415927f,
                            axis.x,
                            axis.y,
                            axis.z
                    );
        }

        Vector3f axis =
                new Vector3f(
                        fN
                ).cross(
                        tN
                );

        axis =
                safeDirection(
                        axis.x,
                        axis.y,
                        axis.z,
                        1f,
                        0f,
                        0f
                );

        return new Quaternionf()
                .rotateAxis(
                        (float)
                                Math.acos(
                                        dot
                                ),
                        axis.x,
                        axis.y,
                        axis.z
                );
    }

    /**
     * Finds three part Euler angles that reproduce q as closely as RigTransforms.applyPartRotation
     * allows. Two closed-form seeds with different axis orders are scored by
     * eulerReconstructionError, and the better one is refined by pattern search. For steps of 30,
     * 10, 3 and 1 degrees, up to 8 passes each try all 26 neighbours that move each angle by
     * -step, 0 or +step. A neighbour is kept when it lowers the error by more than 1e-6. A null
     * quaternion gives zeros.
     */
    public static float[] quaternionToPartEuler(
            Quaternionf q
    ) {
        if (q == null) {
            return new float[]
                    {
                            0f,
                            0f,
                            0f
                    };
        }

        float[] seedA =
                quaternionToPartEulerSeedZYX(
                        q
                );

        float[] seedB =
                quaternionToPartEulerSeedXYZ(
                        q
                );

        float errA =
                eulerReconstructionError(
                        seedA[0],
                        seedA[1],
                        seedA[2],
                        q
                );

        float errB =
                eulerReconstructionError(
                        seedB[0],
                        seedB[1],
                        seedB[2],
                        q
                );

        // Ties go to seed A.
        float[] best =
                errB < errA
                        ? seedB
                        : seedA;

        float bestError =
                Math.min(
                        errA,
                        errB
                );

        float[] refineSteps =
                {
                        (float) Math.toRadians(
                                30.0
                        ),
                        (float) Math.toRadians(
                                10.0
                        ),
                        (float) Math.toRadians(
                                3.0
                        ),
                        (float) Math.toRadians(
                                1.0
                        )
                };

        for (
                float step : refineSteps
        ) {
            for (
                    int pass = 0;
                    pass < 8;
                    pass++
            ) {
                boolean improved =
                        false;

                for (
                        int ix = -1;
                        ix <= 1;
                        ix++
                ) {
                    for (
                            int iy = -1;
                            iy <= 1;
                            iy++
                    ) {
                        for (
                                int iz = -1;
                                iz <= 1;
                                iz++
                        ) {
                            // The centre of the 3×3×3 grid is the current best and is skipped,
                            // leaving 26 neighbours.
                            if (
                                    ix == 0
                                            &&
                                            iy ==
                                                    0
                                            &&
                                            iz ==
                                                    0
                            ) {
                                continue;
                            }

                            // Each trial angle is wrapped, so steps across ±π stay within the same
                            // range as the seeds.
                            float rx =
                                    normalizeAngle(
                                            best[0]
                                                    +
                                                    ix
                                                            *
                                                            step
                                    );

                            float ry =
                                    normalizeAngle(
                                            best[1]
                                                    +
                                                    iy
                                                            *
                                                            step
                                    );

                            float rz =
                                    normalizeAngle(
                                            best[2]
                                                    +
                                                    iz
                                                            *
                                                            step
                                    );

                            float err =
                                    eulerReconstructionError(
                                            rx,
                                            ry,
                                            rz,
                                            q
                                    );

                            // The 1e-6 margin keeps float noise from counting as progress and
                            // ending passes late.
                            if (
                                    err
                                            <
                                            bestError
                                            -
                                            1e-6f
                            ) {
                                bestError =
                                        err;

                                best =
                                        new float[]
                                                {
                                                        rx,
                                                        ry,
                                                        rz
                                                };

                                improved =
                                        true;
                            }
                        }
                    }
                }

                // A pass without improvement ends this step size early; the best angles then carry
                // into the next, finer step.
                if (!improved) {
                    break;
                }
            }
        }

        return new float[]
                {
                        normalizeAngle(
                                best[0]
                        ),
                        normalizeAngle(
                                best[1]
                        ),
                        normalizeAngle(
                                best[2]
                        )
                };
    }

    /**
     * Reads angles from the rotation matrix of q, assuming one axis order. When |m20| reaches
     * 0.999999 the middle angle is ±90 degrees and the outer angles are coupled. In that case rx
     * is fixed at 0 and rz takes the whole remaining rotation.
     */
    private static float[] quaternionToPartEulerSeedZYX(
            Quaternionf q
    ) {
        Matrix4f m =
                new Matrix4f()
                        .identity()
                        .rotate(
                                q
                        );

        float ry;

        float rx;

        float rz;

        float r20 =
                m.m20();

        if (
                Math.abs(r20)
                        < 0.999999f
        ) {
            ry =
                    (float)
                            Math.asin(
                                    -r20
                            );

            rx =
                    (float)
                            Math.atan2(
                                    m.m21(),
                                    m.m22()
                            );

            rz =
                    (float)
                            Math.atan2(
                                    m.m10(),
                                    m.m00()
                            );
        } else {
            ry =
                    r20 < 0f
                            ? 1.5707964f
                            : -1.5707964f;

            rx =
                    0f;

            rz =
                    (float)
                            Math.atan2(
                                    -m.m01(),
                                    m.m11()
                            );
        }

        return new float[]
                {
                        normalizeAngle(
                                rx
                        ),
                        normalizeAngle(
                                ry
                        ),
                        normalizeAngle(
                                rz
                        )
                };
    }

    /**
     * Reads angles assuming the opposite axis order. m02 goes through Mth.m_14036_ with -1 and 1
     * before asin. When |cos(ry)| is at most 1e-5 the outer angles are coupled, so rz is set to 0
     * and rx takes the remaining rotation.
     */
    private static float[] quaternionToPartEulerSeedXYZ(
            Quaternionf q
    ) {
        Matrix4f m =
                new Matrix4f()
                        .identity()
                        .rotate(
                                q
                        );

        float r02 =
                Mth.m_14036_(
                        m.m02(),
                        -1f,
                        1f
                );

        float ry =
                (float)
                        Math.asin(
                                r02
                        );

        float rx;

        float rz;

        float cosY =
                (float)
                        Math.cos(
                                ry
                        );

        if (
                Math.abs(cosY)
                        > 1e-5f
        ) {
            rx =
                    (float)
                            Math.atan2(
                                    -m.m12(),
                                    m.m22()
                            );

            rz =
                    (float)
                            Math.atan2(
                                    -m.m01(),
                                    m.m00()
                            );
        } else {
            rx =
                    (float)
                            Math.atan2(
                                    m.m21(),
                                    m.m11()
                            );

            rz =
                    0f;
        }

        return new float[]
                {
                        normalizeAngle(
                                rx
                        ),
                        normalizeAngle(
                                ry
                        ),
                        normalizeAngle(
                                rz
                        )
                };
    }

    /**
     * Rotates the three unit axes by q and by the Euler angles, and sums the squared distances
     * between matching images. 0 means the rotations agree on every axis; each term is at most 4,
     * so the sum is at most 12. Example: a 90 degree disagreement about Z moves X and Y by √2
     * each, giving 2 + 2 + 0 = 4.
     */
    private static float eulerReconstructionError(
            float rx,
            float ry,
            float rz,
            Quaternionf q
    ) {
        Vector3f qx =
                rotateVectorByQuaternion(
                        new Vector3f(
                                1f,
                                0f,
                                0f
                        ),
                        q
                );

        Vector3f qy =
                rotateVectorByQuaternion(
                        new Vector3f(
                                0f,
                                1f,
                                0f
                        ),
                        q
                );

        Vector3f qz =
                rotateVectorByQuaternion(
                        new Vector3f(
                                0f,
                                0f,
                                1f
                        ),
                        q
                );

        Vector3f ex =
                rotateVectorByEuler(
                        1f,
                        0f,
                        0f,
                        rx,
                        ry,
                        rz
                );

        Vector3f ey =
                rotateVectorByEuler(
                        0f,
                        1f,
                        0f,
                        rx,
                        ry,
                        rz
                );

        Vector3f ez =
                rotateVectorByEuler(
                        0f,
                        0f,
                        1f,
                        rx,
                        ry,
                        rz
                );

        return qx.distanceSquared(
                ex
        )
                + qy.distanceSquared(
                ey
        )
                + qz.distanceSquared(
                ez
        );
    }

    /**
     * Pivot that puts the rotated plug exactly on the socket centre: the socket centre minus the
     * rotated plug position. Example: identity rotation, plug at (0,2,0) and socket centre (4,8,0)
     * give pivot (4,6,0). A null plug is treated as sitting at the part origin. target must be
     * non-null.
     */
    public static float[] computePlugAlignedPivot(
            AttachRef target,
            ChimerifyPart.Socket plug,
            float rotX,
            float rotY,
            float rotZ
    ) {
        float px =
                plug ==
                        null
                        ? 0f
                        : plug.x;

        float py =
                plug ==
                        null
                        ? 0f
                        : plug.y;

        float pz =
                plug ==
                        null
                        ? 0f
                        : plug.z;

        Vector3f rp =
                rotatePointByEuler(
                        px,
                        py,
                        pz,
                        rotX,
                        rotY,
                        rotZ
                );

        return new float[]
                {
                        target.localCenterX
                                -
                                rp.x,
                        target.localCenterY
                                -
                                rp.y,
                        target.localCenterZ
                                -
                                rp.z
                };
    }

    /**
     * Distance between the plug's final position (rotated plug plus pivot) and the socket centre.
     * For a pivot taken straight from computePlugAlignedPivot this is zero up to rounding. It
     * therefore measures how far later adjustments, such as the outward nudge, moved the plug off
     * the socket. plug must be non-null.
     */
    public static float computeSocketSlipDistance(
            AttachRef target,
            ChimerifyPart.Socket plug,
            float pivotX,
            float pivotY,
            float pivotZ,
            float rotX,
            float rotY,
            float rotZ
    ) {
        Vector3f rp =
                rotatePointByEuler(
                        plug.x,
                        plug.y,
                        plug.z,
                        rotX,
                        rotY,
                        rotZ
                );

        float dx =
                rp.x
                        +
                        pivotX
                        -
                        target.localCenterX;

        float dy =
                rp.y
                        +
                        pivotY
                        -
                        target.localCenterY;

        float dz =
                rp.z
                        +
                        pivotZ
                        -
                        target.localCenterZ;

        return (float)
                Math.sqrt(
                        dx
                                * dx
                                +
                                dy
                                        * dy
                                +
                                dz
                                        * dz
                );
    }

    /**
     * Copies v first, so the caller's vector stays unchanged.
     */
    public static Vector3f rotateVectorByQuaternion(
            Vector3f v,
            Quaternionf q
    ) {
        Vector3f out =
                new Vector3f(v);

        q.transform(out);

        return out;
    }

    /**
     * Finds the built-in child that originally hung from target's socket, for use as a pose
     * reference. The result holds the child, the plug that best matches the socket, and the
     * child's base rotation. Returns null when there is no root body, no match, or when
     * findOriginalSocketChild rejects the best match as too far away.
     */
    public static SocketReference resolveOriginalSocketReference(
            EditorState state,
            AttachRef target
    ) {
        ChimerifyPart body =
                state.getRootBody();

        if (
                body == null
                        || target == null
                        || target.owner == null
        ) {
            return null;
        }


        ChimerifyPart currentMatch =
                findOriginalSocketChild(
                        target
                );

        if (currentMatch == null) {
            return null;
        }

        SocketReference out =
                new SocketReference();

        out.child =
                currentMatch;

        // The plug is chosen separately from the child match: it is this child's plug that best
        // fits the socket by distance and normal.
        out.plug =
                findReferencePlugForSocket(
                        target,
                        currentMatch
                );

        out.euler =
                new float[]
                        {
                                currentMatch.baseRotX,
                                currentMatch.baseRotY,
                                currentMatch.baseRotZ
                        };

        return out;
    }

    /**
     * Orients a head so its plug normal points from the socket towards the look anchor, then
     * places the pivot so the plug sits on the socket. There is no candidate search: one rotation
     * from quaternionFromTo is converted to Euler angles. Without look data the target direction
     * is +Z in owner space. A null plug uses +Y as its normal and the part origin as its position.
     */
    public static AttachmentPlacement resolveHeadAttachmentPlacementWithLook(
            EditorState state,
            AttachRef target,
            ChimerifyPart child,
            ChimerifyPart.Socket plug,
            Vector3f lookDir,
            Vector3f lookAnchor
    ) {
        if (
                target == null
                        || child == null
        ) {
            return null;
        }

        Vector3f endDir =
                computeHeadEndDirectionLocal(
                        target,
                        lookDir,
                        lookAnchor
                );

        // The plug normal is passed as is; quaternionFromTo normalizes it through safeDirection.
        Vector3f pNormal =
                plug != null
                        ? new Vector3f(
                        plug.nx,
                        plug.ny,
                        plug.nz
                )
                        : new Vector3f(
                        0f,
                        1f,
                        0f
                );

        Quaternionf q =
                quaternionFromTo(
                        pNormal,
                        endDir
                );

        float[] e =
                quaternionToPartEuler(
                        q
                );

        // The pivot uses the converted Euler angles, so it stays consistent with the rotation the
        // part will actually be given.
        float[] piv =
                computePlugAlignedPivot(
                        target,
                        plug,
                        e[0],
                        e[1],
                        e[2]
                );

        AttachmentPlacement out =
                new AttachmentPlacement();

        out.basePivotX =
                piv[0];

        out.basePivotY =
                piv[1];

        out.basePivotZ =
                piv[2];

        out.baseRotX =
                e[0];

        out.baseRotY =
                e[1];

        out.baseRotZ =
                e[2];

        out.plug =
                plug;

        return out;
    }

    /**
     * Unit direction from the socket centre to the look anchor, both in owner space. Missing look
     * data, or an anchor within 0.01 of the socket (squared distance under 1e-4), yields +Z. Only
     * lookAnchor affects the result; lookDir is only tested for null.
     */
    private static Vector3f computeHeadEndDirectionLocal(
            AttachRef target,
            Vector3f lookDir,
            Vector3f lookAnchor
    ) {
        if (
                lookDir == null
                        || lookAnchor == null
        ) {
            return new Vector3f(
                    0f,
                    0f,
                    1f
            );
        }

        Vector3f anchorOwner =
                computeLookAnchorInOwnerSpace(
                        target,
                        lookAnchor
                );

        Vector3f toAnchor =
                new Vector3f(
                        anchorOwner
                ).sub(
                        target.localCenterX,
                        target.localCenterY,
                        target.localCenterZ
                );

        if (
                toAnchor.lengthSquared()
                        < 1e-4f
        ) {
            return new Vector3f(
                    0f,
                    0f,
                    1f
            );
        }

        return safeDirection(
                toAnchor.x,
                toAnchor.y,
                toAnchor.z,
                0f,
                0f,
                1f
        );
    }

    /**
     * Scans the owner's built-in children, scores each with computeSocketReferenceMatch and keeps
     * the lowest score; the first wins ties. The winner is accepted only if its squared plug
     * distance is at most max(4, 0.85 × owner extent + 0.5 × the child's largest side), squared.
     * Example: owner extent 8 and child side 4 give 6.8 + 2 = 8.8, so squared distances up to
     * 77.44 pass.
     */
    private static ChimerifyPart findOriginalSocketChild(
            AttachRef target
    ) {
        if (
                target == null
                        || target.owner == null
                        || target.owner.children == null
        ) {
            return null;
        }

        ChimerifyPart best =
                null;

        float bestScore =
                Float.MAX_VALUE;

        float bestDistSq =
                Float.MAX_VALUE;

        for (
                Map.Entry<
                        String,
                        ChimerifyPart
                        > entry :
                target.owner.children
                        .entrySet()
        ) {
            if (
                    isRuntimeAttachmentKey(
                            entry.getKey()
                    )
            ) {
                continue;
            }

            ChimerifyPart child =
                    entry.getValue();

            ReferenceMatch match =
                    computeSocketReferenceMatch(
                            target,
                            child
                    );

            if (
                    match == null
                            ||
                            match.score
                                    >=
                                    bestScore
            ) {
                continue;
            }

            bestScore =
                    match.score;

            bestDistSq =
                    match.distanceSq;

            best =
                    child;
        }

        if (best == null) {
            return null;
        }

        // ownerScale comes from the ref's bounds, which for refs from collectAttachRefs is the
        // owner's cube box.
        float ownerScale =
                Math.max(
                        target.localMaxX
                                -
                                target.localMinX,
                        Math.max(
                                target.localMaxY
                                        -
                                        target.localMinY,
                                target.localMaxZ
                                        -
                                        target.localMinZ
                        )
                );

        float limitSq =
                (float)
                        Math.pow(
                                Math.max(
                                        4f,
                                        ownerScale
                                                *
                                                0.85f
                                                +
                                                calculateMaxSide(
                                                        best
                                                )
                                                        *
                                                        0.5f
                                ),
                                2f
                        );

        return bestDistSq <= limitSq
                ? best
                : null;
    }

    /**
     * Scores how well child sits on the socket. For each plug, the score is the squared distance
     * from the posed plug to the socket centre plus 6 times the error between the posed plug
     * normal and the direction into the socket; the best plug's values are kept. A child without
     * plugs uses its pivot distance with a fixed normal error of 0.6, a penalty of 3.6. Example:
     * distance 0.5 with normal error 0.1 scores 0.25 + 0.6 = 0.85.
     */
    private static ReferenceMatch computeSocketReferenceMatch(
            AttachRef target,
            ChimerifyPart child
    ) {
        Vector3f sOut =
                resolveSocketOutwardNormal(
                        target
                );

        // Plugs face into the socket, so the ideal plug normal is the socket's outward normal
        // reversed.
        Vector3f tPlug =
                new Vector3f(
                        -sOut.x,
                        -sOut.y,
                        -sOut.z
                );

        float bDistSq =
                Float.MAX_VALUE;

        float bNormErr =
                1f;

        boolean hasPlug =
                false;

        for (
                ChimerifyPart.Socket p :
                collectPlugs(
                        child
                )
        ) {
            hasPlug =
                    true;

            Vector3f wp =
                    rotatePointByEuler(
                            p.x,
                            p.y,
                            p.z,
                            child.baseRotX,
                            child.baseRotY,
                            child.baseRotZ
                    );

            float distSq =
                    (float)
                            Math.pow(
                                    wp.x
                                            +
                                            child.basePivotX
                                            -
                                            target.localCenterX,
                                    2f
                            )
                            +
                            (float)
                                    Math.pow(
                                            wp.y
                                                    +
                                                    child.basePivotY
                                                    -
                                                    target.localCenterY,
                                            2f
                                    )
                            +
                            (float)
                                    Math.pow(
                                            wp.z
                                                    +
                                                    child.basePivotZ
                                                    -
                                                    target.localCenterZ,
                                            2f
                                    );

            Vector3f wn =
                    rotateVectorByEuler(
                            p.nx,
                            p.ny,
                            p.nz,
                            child.baseRotX,
                            child.baseRotY,
                            child.baseRotZ
                    );

            float normErr =
                    1f
                            -
                            Mth.m_14036_(
                                    safeDirection(
                                            wn.x,
                                            wn.y,
                                            wn.z,
                                            0f,
                                            1f,
                                            0f
                                    ).dot(
                                            tPlug
                                    ),
                                    -1f,
                                    1f
                            );

            // bDistSq starts at Float.MAX_VALUE, so the first plug always replaces the starting
            // values.
            if (
                    distSq
                            + normErr
                            *
                            6f
                            <
                            bDistSq
                                    +
                                    bNormErr
                                            *
                                            6f
            ) {
                bDistSq =
                        distSq;

                bNormErr =
                        normErr;
            }
        }

        if (!hasPlug) {
            bDistSq =
                    (float)
                            Math.pow(
                                    child
                                            .basePivotX
                                            -
                                            target
                                                    .localCenterX,
                                    2f
                            )
                            +
                            (float)
                                    Math.pow(
                                            child
                                                    .basePivotY
                                                    -
                                                    target
                                                            .localCenterY,
                                            2f
                                    )
                            +
                            (float)
                                    Math.pow(
                                            child
                                                    .basePivotZ
                                                    -
                                                    target
                                                            .localCenterZ,
                                            2f
                                    );

            bNormErr =
                    0.6f;
        }

        ReferenceMatch m =
                new ReferenceMatch();

        m.distanceSq =
                bDistSq;

        m.normalError =
                bNormErr;

        m.score =
                bDistSq
                        +
                        bNormErr
                                *
                                6f;

        return m;
    }

    /**
     * Uses the same distance plus 6 × normal-error score as computeSocketReferenceMatch but
     * returns the plug itself. Returns null when the child has no plugs; ties keep the earlier
     * plug.
     */
    private static ChimerifyPart.Socket findReferencePlugForSocket(
            AttachRef target,
            ChimerifyPart child
    ) {
        Vector3f sOut =
                resolveSocketOutwardNormal(
                        target
                );

        Vector3f tPlug =
                new Vector3f(
                        -sOut.x,
                        -sOut.y,
                        -sOut.z
                );

        ChimerifyPart.Socket best =
                null;

        float bestScore =
                Float.MAX_VALUE;

        for (
                ChimerifyPart.Socket p :
                collectPlugs(
                        child
                )
        ) {
            Vector3f wp =
                    rotatePointByEuler(
                            p.x,
                            p.y,
                            p.z,
                            child.baseRotX,
                            child.baseRotY,
                            child.baseRotZ
                    );

            float distSq =
                    (float)
                            Math.pow(
                                    wp.x
                                            +
                                            child.basePivotX
                                            -
                                            target.localCenterX,
                                    2f
                            )
                            +
                            (float)
                                    Math.pow(
                                            wp.y
                                                    +
                                                    child.basePivotY
                                                    -
                                                    target.localCenterY,
                                            2f
                                    )
                            +
                            (float)
                                    Math.pow(
                                            wp.z
                                                    +
                                                    child.basePivotZ
                                                    -
                                                    target.localCenterZ,
                                            2f
                                    );

            Vector3f wn =
                    rotateVectorByEuler(
                            p.nx,
                            p.ny,
                            p.nz,
                            child.baseRotX,
                            child.baseRotY,
                            child.baseRotZ
                    );

            float normErr =
                    1f
                            -
                            Mth.m_14036_(
                                    safeDirection(
                                            wn.x,
                                            wn.y,
                                            wn.z,
                                            0f,
                                            1f,
                                            0f
                                    ).dot(
                                            tPlug
                                    ),
                                    -1f,
                                    1f
                            );

            if (
                    distSq
                            +
                            normErr
                            *
                            6f
                            <
                            bestScore
            ) {
                bestScore =
                        distSq
                                +
                                normErr
                                        *
                                        6f;

                best =
                        p;
            }
        }

        return best;
    }

    /**
     * Places a child so its plug faces into the socket, then chooses the roll around the socket
     * axis. baseRot aligns the plug normal with the reversed socket normal, and
     * buildRollCandidates varies the roll and records look and Euler errors. Each candidate's
     * pivot comes from computePlugAlignedPivot. It is scored from overlap, inside ratio, outward
     * excess, slip, rotation error and look error, and deterministic candidates are scaled by 0.8.
     * Returns null for a null target or child, or when every candidate exceeds the slip limit.
     */
    public static AttachmentPlacement resolveAttachmentPlacementWithLook(
            EditorState state,
            AttachRef target,
            ChimerifyPart child,
            ChimerifyPart.Socket plug,
            Vector3f lookDir,
            Vector3f lookAnchor
    ) {
        if (
                target == null
                        || child == null
        ) {
            return null;
        }

        // Blockers are gathered once and shared by every candidate.
        List<LocalAabb> blockers =
                collectAttachBlockers(
                        target.owner
                );

        Vector3f sOut =
                resolveSocketOutwardNormal(
                        target
                );

        Vector3f pNormal =
                plug != null
                        ? new Vector3f(
                        plug.nx,
                        plug.ny,
                        plug.nz
                )
                        : new Vector3f(
                        0f,
                        1f,
                        0f
                );

        // Turns the plug normal onto the reversed outward normal, so the plug faces into the
        // socket.
        Quaternionf baseRot =
                quaternionFromTo(
                        pNormal,
                        new Vector3f(
                                -sOut.x,
                                -sOut.y,
                                -sOut.z
                        )
                );

        List<RotationCandidate> cands =
                buildRollCandidates(
                        target,
                        child,
                        plug,
                        baseRot,
                        lookDir,
                        lookAnchor
                );

        RotationCandidate best =
                null;

        float bestScore =
                Float.MAX_VALUE;

        for (
                RotationCandidate c :
                cands
        ) {
            float[] piv =
                    computePlugAlignedPivot(
                            target,
                            plug,
                            c.rx,
                            c.ry,
                            c.rz
                    );

            // piv is built so the plug lands on the socket centre, so slip here holds only what
            // remains after that alignment.
            float slip =
                    plug == null
                            ? 0f
                            : computeSocketSlipDistance(
                            target,
                            plug,
                            piv[0],
                            piv[1],
                            piv[2],
                            c.rx,
                            c.ry,
                            c.rz
                    );

            if (
                    slip
                            >
                            0.85F
            ) {
                continue;
            }

            float overlap =
                    overlapVolumeAtPlacement(
                            child,
                            blockers,
                            piv[0],
                            piv[1],
                            piv[2],
                            c.rx,
                            c.ry,
                            c.rz
                    );

            float ratio =
                    computeControlPointInsideRatio(
                            child,
                            blockers,
                            piv[0],
                            piv[1],
                            piv[2],
                            c.rx,
                            c.ry,
                            c.rz
                    );

            float excess =
                    computeOutwardExcessNormalized(
                            target,
                            child,
                            piv[0],
                            piv[1],
                            piv[2],
                            c.rx,
                            c.ry,
                            c.rz,
                            sOut
                    );

            // Weighted sum, lower is better. Example: overlap 0.5, ratio 0.2, excess 0.1, slip 0,
            // rotError 0.01 and lookError 0.3 give 1 + 10 + 1 + 0 + 0.001 + 0.45 = 12.451. A
            // deterministic candidate then drops to about 9.96. A lookError of Float.MAX_VALUE
            // makes the product infinite, so that candidate never beats the starting bestScore.
            float score =
                    overlap
                            *
                            2f
                            +
                            ratio
                                    *
                                    50f
                            +
                            excess
                                    *
                                    10f
                            +
                            slip
                                    *
                                    0.5f
                            +
                            c.rotError
                                    *
                                    0.1f
                            +
                            c.lookError
                                    *
                                    1.5f;

            if (c.isDeterministic) {
                score *= 0.8f;
            }

            if (
                    score
                            <
                            bestScore
            ) {
                bestScore =
                        score;

                best =
                        c;
            }
        }

        if (best == null) {
            return null;
        }

        // The pivot is recomputed from the winner's angles with the same formula, so it matches
        // the pivot that was scored.
        float[] finalPiv =
                computePlugAlignedPivot(
                        target,
                        plug,
                        best.rx,
                        best.ry,
                        best.rz
                );

        AttachmentPlacement out =
                new AttachmentPlacement();

        out.basePivotX =
                finalPiv[0];

        out.basePivotY =
                finalPiv[1];

        out.basePivotZ =
                finalPiv[2];

        out.baseRotX =
                best.rx;

        out.baseRotY =
                best.ry;

        out.baseRotZ =
                best.rz;

        return out;
    }

    /**
     * Builds the candidate list. First comes a uniform sweep of rolls from -π to π in
     * ANGLE_STEP_RAD steps, marked non-deterministic. Then come the look-driven base roll and that
     * roll plus 0, 90, 180 and -90 degrees, all marked deterministic. The base roll therefore
     * appears twice; between equal scores, the earlier entry wins.
     */
    private static List<RotationCandidate> buildRollCandidates(
            AttachRef target,
            ChimerifyPart child,
            ChimerifyPart.Socket plug,
            Quaternionf baseRot,
            Vector3f lookDir,
            Vector3f lookAnchor
    ) {
        List<RotationCandidate> out =
                new ArrayList<>();

        Vector3f sOut =
                resolveSocketOutwardNormal(
                        target
                );

        float baseRoll =
                computeLookDrivenBaseRoll(
                        target,
                        child,
                        plug,
                        baseRot,
                        lookDir,
                        lookAnchor
                );

        // Float accumulation decides whether a final roll at exactly +π is included.
        for (
                float r =
                -3.1415927f;
                r
                        <=
                        3.1415927f;
                r +=
                        ANGLE_STEP_RAD
        ) {
            addRollCandidate(
                    out,
                    baseRot,
                    sOut,
                    r,
                    false,
                    lookDir,
                    lookAnchor,
                    target,
                    child,
                    plug
            );
        }

        addRollCandidate(
                out,
                baseRot,
                sOut,
                baseRoll,
                true,
                lookDir,
                lookAnchor,
                target,
                child,
                plug
        );

        for (
                float r :
                new float[]
                        {
                                0f,
                                1.5707964F,
                                3.1415927F,
                                -1.5707964F
                        }
        ) {
            addRollCandidate(
                    out,
                    baseRot,
                    sOut,
                    baseRoll
                            +
                            r,
                    true,
                    lookDir,
                    lookAnchor,
                    target,
                    child,
                    plug
            );
        }

        return out;
    }

    /**
     * Applies roll about axis to base and converts the result to Euler angles. JOML's rotateAxis
     * multiplies on the right, so when the result transforms a vector, the roll acts before base.
     * rotError is the angle between q and the quaternion rebuilt from the Euler angles, measuring
     * conversion loss. lookError is measured at the converted angles, which are the ones the part
     * will use.
     */
    private static void addRollCandidate(
            List<RotationCandidate> out,
            Quaternionf base,
            Vector3f axis,
            float roll,
            boolean determ,
            Vector3f lookDir,
            Vector3f lookAnchor,
            AttachRef target,
            ChimerifyPart child,
            ChimerifyPart.Socket plug
    ) {
        Quaternionf q =
                new Quaternionf(
                        base
                )
                        .rotateAxis(
                                roll,
                                axis.x,
                                axis.y,
                                axis.z
                        );

        float[] e =
                quaternionToPartEuler(
                        q
                );

        RotationCandidate c =
                new RotationCandidate();

        c.rx =
                e[0];

        c.ry =
                e[1];

        c.rz =
                e[2];

        c.isDeterministic =
                determ;

        c.rotError =
                quaternionAngularDistance(
                        q,
                        partEulerToQuaternion(
                                e[0],
                                e[1],
                                e[2]
                        )
                );

        c.lookError =
                computeLookErrorAtRotation(
                        target,
                        child,
                        plug,
                        e[0],
                        e[1],
                        e[2],
                        lookDir,
                        lookAnchor
                );

        out.add(
                c
        );
    }

    /**
     * Smallest angular error, as 1 minus the cosine, between any rotated reference direction of
     * the child and the direction from the plug-aligned pivot to the look anchor in owner space.
     * The pivot does not depend on the reference, so either every reference is skipped, leaving
     * Float.MAX_VALUE, or none is. Missing look data gives 0, so look then has no effect on
     * scores.
     */
    private static float computeLookErrorAtRotation(
            AttachRef target,
            ChimerifyPart child,
            ChimerifyPart.Socket plug,
            float rx,
            float ry,
            float rz,
            Vector3f lookDir,
            Vector3f lookAnchor
    ) {
        if (
                lookDir == null
                        || lookAnchor == null
        ) {
            return 0f;
        }

        computeLookDirectionInOwnerSpace(
                target,
                lookDir
        );

        Vector3f anchorOwner =
                computeLookAnchorInOwnerSpace(
                        target,
                        lookAnchor
                );

        Vector3f bestDir =
                null;

        float bestErr =
                Float.MAX_VALUE;

        for (
                Vector3f ref :
                buildLookReferenceCandidates(
                        child
                )
        ) {
            Vector3f wRef =
                    rotateVectorByEuler(
                            ref.x,
                            ref.y,
                            ref.z,
                            rx,
                            ry,
                            rz
                    );

            float[] piv =
                    computePlugAlignedPivot(
                            target,
                            plug,
                            rx,
                            ry,
                            rz
                    );

            Vector3f pos =
                    new Vector3f(
                            piv[0],
                            piv[1],
                            piv[2]
                    );

            Vector3f toAnchor =
                    new Vector3f(
                            anchorOwner
                    ).sub(
                            pos
                    );

            if (
                    toAnchor.lengthSquared()
                            <=
                            1e-4f
            ) {
                continue;
            }

            float err =
                    1f
                            -
                            Mth.m_14036_(
                                    safeDirection(
                                            wRef.x,
                                            wRef.y,
                                            wRef.z,
                                            0f,
                                            1f,
                                            0f
                                    ).dot(
                                            safeDirection(
                                                    toAnchor.x,
                                                    toAnchor.y,
                                                    toAnchor.z,
                                                    0f,
                                                    1f,
                                                    0f
                                            )
                                    ),
                                    -1f,
                                    1f
                            );

            if (
                    err
                            <
                            bestErr
            ) {
                bestErr =
                        err;

                bestDir =
                        wRef;
            }
        }

        return bestErr;
    }

    /**
     * Directions the child may face along: +Z, ±X and ±Y, followed by the normal of every non-plug
     * socket. -Z is not in the fixed set. The list is rebuilt on every call.
     */
    private static List<Vector3f> buildLookReferenceCandidates(
            ChimerifyPart part
    ) {
        List<Vector3f> out =
                new ArrayList<>();

        out.add(
                new Vector3f(
                        0f,
                        0f,
                        1f
                )
        );

        out.add(
                new Vector3f(
                        1f,
                        0f,
                        0f
                )
        );

        out.add(
                new Vector3f(
                        -1f,
                        0f,
                        0f
                )
        );

        out.add(
                new Vector3f(
                        0f,
                        1f,
                        0f
                )
        );

        out.add(
                new Vector3f(
                        0f,
                        -1f,
                        0f
                )
        );

        if (part.sockets != null) {
            for (
                    ChimerifyPart.Socket s :
                    part.sockets
            ) {
                if (s.isPlug) {
                    continue;
                }

                out.add(
                        new Vector3f(
                                s.nx,
                                s.ny,
                                s.nz
                        )
                );
            }
        }

        return out;
    }

    /**
     * For each reference direction, rotates it by baseRot and flattens it and the pivot-to-anchor
     * direction onto the plane normal to the socket's outward axis. The signed angle between them
     * becomes a candidate roll. Each roll is applied to baseRot and judged with
     * computeLookErrorAtRotation, and the lowest error wins. Missing look data returns 0. Example:
     * with axis +Y, a projected reference along +X and an anchor along +Z give a roll of -π/2.
     */
    private static float computeLookDrivenBaseRoll(
            AttachRef target,
            ChimerifyPart child,
            ChimerifyPart.Socket plug,
            Quaternionf baseRot,
            Vector3f lookDir,
            Vector3f lookAnchor
    ) {
        if (
                lookDir == null
                        || lookAnchor == null
        ) {
            return 0f;
        }

        Vector3f sOut =
                resolveSocketOutwardNormal(
                        target
                );

        computeLookDirectionInOwnerSpace(
                target,
                lookDir
        );

        Vector3f anchorOwner =
                computeLookAnchorInOwnerSpace(
                        target,
                        lookAnchor
                );

        float bestRoll =
                0f;

        float bestErr =
                Float.MAX_VALUE;

        for (
                Vector3f ref :
                buildLookReferenceCandidates(
                        child
                )
        ) {
            Vector3f baseRef =
                    rotateVectorByQuaternion(
                            ref,
                            baseRot
                    );

            // Projecting onto the socket plane keeps only the part of each direction that a roll
            // about the socket axis can change.
            Vector3f projRef =
                    safeDirection(
                            projectOntoPlane(
                                    baseRef,
                                    sOut
                            ).x,
                            projectOntoPlane(
                                    baseRef,
                                    sOut
                            ).y,
                            projectOntoPlane(
                                    baseRef,
                                    sOut
                            ).z,
                            0f,
                            1f,
                            0f
                    );

            // This pivot comes from baseRot alone, before any roll is applied.
            float[] piv0 =
                    computePlugAlignedPivot(
                            target,
                            plug,
                            quaternionToPartEuler(
                                    baseRot
                            )[0],
                            quaternionToPartEuler(
                                    baseRot
                            )[1],
                            quaternionToPartEuler(
                                    baseRot
                            )[2]
                    );

            Vector3f toAnchor =
                    new Vector3f(
                            anchorOwner
                    ).sub(
                            piv0[0],
                            piv0[1],
                            piv0[2]
                    );

            Vector3f projAnchor =
                    safeDirection(
                            projectOntoPlane(
                                    toAnchor,
                                    sOut
                            ).x,
                            projectOntoPlane(
                                    toAnchor,
                                    sOut
                            ).y,
                            projectOntoPlane(
                                    toAnchor,
                                    sOut
                            ).z,
                            1f,
                            0f,
                            0f
                    );

            float roll =
                    signedAngleAroundAxis(
                            projRef,
                            projAnchor,
                            sOut
                    );

            // The roll is applied about sOut on the right of baseRot, as in addRollCandidate, so
            // the error judged here belongs to a rotation that buildRollCandidates actually adds.
            float err =
                    computeLookErrorAtRotation(
                            target,
                            child,
                            plug,
                            quaternionToPartEuler(
                                    new Quaternionf(
                                            baseRot
                                    ).rotateAxis(
                                            roll,
                                            sOut.x,
                                            sOut.y,
                                            sOut.z
                                    )
                            )[0],
                            quaternionToPartEuler(
                                    new Quaternionf(
                                            baseRot
                                    ).rotateAxis(
                                            roll,
                                            sOut.x,
                                            sOut.y,
                                            sOut.z
                                    )
                            )[1],
                            quaternionToPartEuler(
                                    new Quaternionf(
                                            baseRot
                                    ).rotateAxis(
                                            roll,
                                            sOut.x,
                                            sOut.y,
                                            sOut.z
                                    )
                            )[2],
                            lookDir,
                            lookAnchor
                    );

            if (
                    err
                            <
                            bestErr
            ) {
                bestErr =
                        err;

                bestRoll =
                        roll;
            }
        }

        return bestRoll;
    }

    /**
     * Converts a direction from root space to owner space using the inverse of the root-to-owner
     * matrix with w = 0, so translation is ignored. Returns a copy of lookDir when the chain to
     * the owner cannot be built.
     */
    private static Vector3f computeLookDirectionInOwnerSpace(
            AttachRef target,
            Vector3f lookDir
    ) {
        if (
                target == null
                        || target.owner == null
                        || target.root == null
        ) {
            return new Vector3f(
                    lookDir
            );
        }

        Matrix4f rootToOwner =
                findTransformFromRoot(
                        target.root,
                        target.owner
                );

        if (
                rootToOwner == null
        ) {
            return new Vector3f(
                    lookDir
            );
        }

        Matrix4f inv =
                new Matrix4f(
                        rootToOwner
                )
                        .invert();

        Vector4f v =
                new Vector4f(
                        lookDir.x,
                        lookDir.y,
                        lookDir.z,
                        0f
                )
                        .mul(
                                inv
                        );

        return new Vector3f(
                v.x,
                v.y,
                v.z
        );
    }

    /**
     * Same conversion for a point, using w = 1 so the inverse translation also applies.
     */
    private static Vector3f computeLookAnchorInOwnerSpace(
            AttachRef target,
            Vector3f anchor
    ) {
        if (
                target == null
                        || target.owner == null
                        || target.root == null
        ) {
            return new Vector3f(
                    anchor
            );
        }

        Matrix4f rootToOwner =
                findTransformFromRoot(
                        target.root,
                        target.owner
                );

        if (
                rootToOwner == null
        ) {
            return new Vector3f(
                    anchor
            );
        }

        Matrix4f inv =
                new Matrix4f(
                        rootToOwner
                )
                        .invert();

        Vector4f v =
                new Vector4f(
                        anchor.x,
                        anchor.y,
                        anchor.z,
                        1f
                )
                        .mul(
                                inv
                        );

        return new Vector3f(
                v.x,
                v.y,
                v.z
        );
    }

    /**
     * Returns the matrix that maps target's local coordinates into root space, composed from base
     * transforms from the root downward. The root's own transform is included. Returns null when
     * target is not found by identity in the tree; if a part appears twice, the first depth-first
     * match wins.
     */
    public static Matrix4f findTransformFromRoot(
            ChimerifyPart root,
            ChimerifyPart target
    ) {
        if (
                root == null
                        || target == null
        ) {
            return null;
        }

        Matrix4f out =
                new Matrix4f();

        // The root's own base transform starts the chain, matching collectAttachRefs and the
        // bounds helpers, so all of them share one root space.
        Matrix4f rootTransform =
                buildBaseWorldMatrix(
                        root,
                        new Matrix4f()
                );

        return findTransformFromRootRecursive(
                root,
                target,
                rootTransform,
                out
        )
                ? out
                : null;
    }

    /**
     * current and currentTransform always describe the same part. outTransform is written only on
     * success, which is why the caller returns it only when this returns true.
     */
    private static boolean findTransformFromRootRecursive(
            ChimerifyPart current,
            ChimerifyPart target,
            Matrix4f currentTransform,
            Matrix4f outTransform
    ) {
        if (current == null) {
            return false;
        }

        if (current == target) {
            outTransform.set(
                    currentTransform
            );

            return true;
        }

        if (
                current.children == null
                        || current
                        .children
                        .isEmpty()
        ) {
            return false;
        }

        for (
                ChimerifyPart child :
                current.children.values()
        ) {
            if (child == null) {
                continue;
            }

            Matrix4f childTransform =
                    buildBaseWorldMatrix(
                            child,
                            currentTransform
                    );

            if (
                    findTransformFromRootRecursive(
                            child,
                            target,
                            childTransform,
                            outTransform
                    )
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rotation angle between two quaternions, computed as 2·acos of |dot| after Mth.m_14036_ with
     * 0 and 1; for unit quaternions this lies in 0 to π. The absolute value makes q and -q, which
     * encode the same rotation, count as identical. Example: identity against a 90 degree turn has
     * |dot| = cos 45° ≈ 0.707, giving 2 × 0.785 ≈ 1.571.
     */
    public static float quaternionAngularDistance(
            Quaternionf a,
            Quaternionf b
    ) {
        float dot =
                Math.abs(
                        a.x
                                * b.x
                                +
                                a.y
                                        * b.y
                                +
                                a.z
                                        * b.z
                                +
                                a.w
                                        * b.w
                );

        return 2f
                * (float)
                Math.acos(
                        Mth.m_14036_(
                                dot,
                                0f,
                                1f
                        )
                );
    }

    /**
     * Builds the same matrix that RigTransforms uses for parts and extracts its rotation.
     * setFromUnnormalized normalizes the matrix columns before extraction.
     */
    public static Quaternionf partEulerToQuaternion(
            float rx,
            float ry,
            float rz
    ) {
        Matrix4f m =
                new Matrix4f();

        RigTransforms.applyPartRotation(
                m,
                rx,
                ry,
                rz
        );

        return new Quaternionf()
                .setFromUnnormalized(
                        m
                );
    }

    /**
     * Builds one AttachRef per non-plug socket of every part in the tree. Each ref holds the
     * screen position through the preview matrix, the owner-local centre and normal, the owner's
     * cube bounds, its occupancy and a pixels-per-unit factor. The root is included, and so is
     * every descendant, including runtime-attached ones.
     */
    public static List<AttachRef> collectAttachRefs(
            EditorState state,
            ChimerifyPart root,
            PreviewTransform transform,
            int previewX,
            int previewY,
            int previewW,
            int previewH
    ) {
        List<AttachRef> refs =
                new ArrayList<>();

        Matrix4f preview =
                buildPreviewMatrix(
                        state,
                        transform,
                        previewX,
                        previewY,
                        previewW,
                        previewH
                );

        // The root starts from its own base transform, as in findTransformFromRoot, so local
        // centres and the preview share one root space.
        collectAttachRefsRecursive(
                refs,
                root,
                root,
                buildBaseWorldMatrix(
                        root,
                        new Matrix4f()
                ),
                preview,
                true
        );

        return refs;
    }

    private static void collectAttachRefsRecursive(
            List<AttachRef> refs,
            ChimerifyPart root,
            ChimerifyPart part,
            Matrix4f current,
            Matrix4f preview,
            boolean includeThisPart
    ) {
        Bounds3f localBounds =
                computePartLocalBounds(
                        part
                );

        if (
                includeThisPart
                        &&
                        localBounds.isValid()
        ) {
            float minSX =
                    Float.MAX_VALUE;

            float minSY =
                    Float.MAX_VALUE;

            float maxSX =
                    -Float.MAX_VALUE;

            float maxSY =
                    -Float.MAX_VALUE;

            float[] xs =
                    {
                            localBounds.minX,
                            localBounds.maxX
                    };

            float[] ys =
                    {
                            localBounds.minY,
                            localBounds.maxY
                    };

            float[] zs =
                    {
                            localBounds.minZ,
                            localBounds.maxZ
                    };

            for (float x : xs) {
                for (float y : ys) {
                    for (float z : zs) {
                        Vector4f p =
                                new Vector4f(
                                        x,
                                        y,
                                        z,
                                        1f
                                )
                                        .mul(
                                                current
                                        )
                                        .mul(
                                                preview
                                        );

                        minSX =
                                Math.min(
                                        minSX,
                                        p.x
                                );

                        minSY =
                                Math.min(
                                        minSY,
                                        p.y
                                );

                        maxSX =
                                Math.max(
                                        maxSX,
                                        p.x
                                );

                        maxSY =
                                Math.max(
                                        maxSY,
                                        p.y
                                );
                    }
                }
            }

            // Pixel span divided by local span gives a rough zoom factor for this part. Example: a
            // largest local extent of 8 and a 40 pixel screen box give 5 pixels per unit. The
            // floors of 0.001 and 1 keep flat parts from dividing by zero or reporting zero.
            float lSize =
                    Math.max(
                            0.001f,
                            Math.max(
                                    localBounds.maxX
                                            -
                                            localBounds.minX,
                                    Math.max(
                                            localBounds.maxY
                                                    -
                                                    localBounds.minY,
                                            localBounds.maxZ
                                                    -
                                                    localBounds.minZ
                                    )
                            )
                    );

            float sSize =
                    Math.max(
                            1f,
                            Math.max(
                                    maxSX
                                            -
                                            minSX,
                                    maxSY
                                            -
                                            minSY
                            )
                    );

            for (
                    AttachAnchor anchor :
                    collectAttachAnchors(
                            part
                    )
            ) {
                // The socket position goes through the part matrix and then the preview matrix;
                // only x and y of the result are stored, as screen pixels.
                Vector4f c =
                        new Vector4f(
                                anchor.x,
                                anchor.y,
                                anchor.z,
                                1f
                        )
                                .mul(
                                        current
                                )
                                .mul(
                                        preview
                                );

                AttachRef ref =
                        new AttachRef();

                ref.owner =
                        part;

                ref.root =
                        root;

                // socketId is the index in the part's full socket list, plugs included, as set by
                // collectAttachAnchors. Runtime keys embed this same index.
                ref.socketId =
                        anchor.socketId;

                ref.screenX =
                        c.x;

                ref.screenY =
                        c.y;

                // Each socket accepts one child. used counts runtime children whose keys carry
                // this socket's index tag.
                ref.capacity =
                        1;

                ref.used =
                        countChildrenAttachedToSocket(
                                part,
                                anchor.socketId
                        );

                ref.localCenterX =
                        anchor.x;

                ref.localCenterY =
                        anchor.y;

                ref.localCenterZ =
                        anchor.z;

                ref.normalX =
                        anchor.nx;

                ref.normalY =
                        anchor.ny;

                ref.normalZ =
                        anchor.nz;

                ref.localMinX =
                        localBounds.minX;

                ref.localMinY =
                        localBounds.minY;

                ref.localMinZ =
                        localBounds.minZ;

                ref.localMaxX =
                        localBounds.maxX;

                ref.localMaxY =
                        localBounds.maxY;

                ref.localMaxZ =
                        localBounds.maxZ;

                ref.pixelsPerUnit =
                        sSize
                                /
                                lSize;

                refs.add(
                        ref
                );
            }
        }

        // Children are visited whatever their key, so runtime-attached parts also offer their own
        // sockets.
        if (part.children != null) {
            for (
                    ChimerifyPart child :
                    part.children.values()
            ) {
                Matrix4f next =
                        buildBaseWorldMatrix(
                                child,
                                current
                        );

                collectAttachRefsRecursive(
                        refs,
                        root,
                        child,
                        next,
                        preview,
                        true
                );
            }
        }
    }

    /**
     * Builds picking data for every part with valid cube bounds: projected corners, screen box,
     * centre, area and mean depth. Parent and key are recorded so detaching can later verify the
     * link; the root has neither. A null root returns an empty list.
     */
    public static List<PartHitRef> collectPartHitRefs(
            EditorState state,
            ChimerifyPart root,
            PreviewTransform transform,
            int px,
            int py,
            int pw,
            int ph
    ) {
        List<PartHitRef> refs =
                new ArrayList<>();

        if (root != null) {
            collectPartHitRefsRecursive(
                    refs,
                    root,
                    buildBaseWorldMatrix(
                            root,
                            new Matrix4f()
                    ),
                    buildPreviewMatrix(
                            state,
                            transform,
                            px,
                            py,
                            pw,
                            ph
                    ),
                    null,
                    null
            );
        }

        return refs;
    }

    private static void collectPartHitRefsRecursive(
            List<PartHitRef> refs,
            ChimerifyPart part,
            Matrix4f current,
            Matrix4f preview,
            ChimerifyPart parent,
            String key
    ) {
        if (part == null) {
            return;
        }

        Bounds3f local =
                computePartLocalBounds(
                        part
                );

        if (local.isValid()) {
            float minSX =
                    Float.MAX_VALUE;

            float minSY =
                    Float.MAX_VALUE;

            float maxSX =
                    -Float.MAX_VALUE;

            float maxSY =
                    -Float.MAX_VALUE;

            float depthSum =
                    0f;

            int depthCount =
                    0;

            float[] xs =
                    {
                            local.minX,
                            local.maxX
                    };

            float[] ys =
                    {
                            local.minY,
                            local.maxY
                    };

            float[] zs =
                    {
                            local.minZ,
                            local.maxZ
                    };

            PartHitRef ref =
                    new PartHitRef();

            ref.part =
                    part;

            ref.parentPart =
                    parent;

            ref.parentChildKey =
                    key;

            // The matrix stored here is current, the part-to-root transform; the preview matrix is
            // not part of it.
            ref.partTransformPixels.set(
                    current
            );

            for (
                    int xi = 0;
                    xi < 2;
                    xi++
            ) {
                for (
                        int yi = 0;
                        yi < 2;
                        yi++
                ) {
                    for (
                            int zi = 0;
                            zi < 2;
                            zi++
                    ) {
                        // The corner index packs the min-or-max choice per axis as bits x, y, z.
                        // Corner (max, min, max) is binary 101 = 5, so the arrays hold the eight
                        // corners in a fixed order.
                        int idx =
                                (xi << 2)
                                        |
                                        (yi << 1)
                                        |
                                        zi;

                        Vector4f p =
                                new Vector4f(
                                        xs[xi],
                                        ys[yi],
                                        zs[zi],
                                        1f
                                )
                                        .mul(
                                                current
                                        )
                                        .mul(
                                                preview
                                        );

                        // A corner whose projected x is not finite stays marked invalid and is
                        // left out of the box and the depth average.
                        if (
                                !Float
                                        .isFinite(
                                                p.x
                                        )
                        ) {
                            continue;
                        }

                        ref.projectedX[idx] =
                                p.x;

                        ref.projectedY[idx] =
                                p.y;

                        ref.projectedZ[idx] =
                                p.z;

                        ref.projectedValid[idx] =
                                true;

                        minSX =
                                Math.min(
                                        minSX,
                                        p.x
                                );

                        minSY =
                                Math.min(
                                        minSY,
                                        p.y
                                );

                        maxSX =
                                Math.max(
                                        maxSX,
                                        p.x
                                );

                        maxSY =
                                Math.max(
                                        maxSY,
                                        p.y
                                );

                        // depth ends up as the mean projected z of the finite corners.
                        depthSum +=
                                p.z;

                        depthCount++;
                    }
                }
            }

            if (
                    depthCount > 0
                            &&
                            minSX
                                    <=
                                    maxSX
            ) {
                ref.minX =
                        minSX;

                ref.minY =
                        minSY;

                ref.maxX =
                        maxSX;

                ref.maxY =
                        maxSY;

                ref.centerX =
                        (minSX + maxSX)
                                * 0.5f;

                ref.centerY =
                        (minSY + maxSY)
                                * 0.5f;

                // Area has a floor of 1 square pixel, so the log score and the square-root size
                // stay defined for collapsed boxes.
                ref.area =
                        Math.max(
                                1f,
                                (maxSX - minSX)
                                        * (maxSY - minSY)
                        );

                ref.depth =
                        depthSum
                                /
                                depthCount;

                // True only when all eight corners projected with a finite x.
                ref.hasProjectedCube =
                        depthCount == 8;

                refs.add(
                        ref
                );
            }
        }

        // Child keys are recorded here, which is how detaching later finds the part inside its
        // parent.
        if (part.children != null) {
            for (
                    Map.Entry<
                            String,
                            ChimerifyPart
                            > entry :
                    part.children
                            .entrySet()
            ) {
                ChimerifyPart child =
                        entry.getValue();

                if (child == null) {
                    continue;
                }

                Matrix4f next =
                        buildBaseWorldMatrix(
                                child,
                                current
                        );

                collectPartHitRefsRecursive(
                        refs,
                        child,
                        next,
                        preview,
                        part,
                        entry.getKey()
                );
            }
        }
    }

    /**
     * Lists receiving sockets with their position, normal and index in the full socket list.
     * Indices skip plugs but are not renumbered: sockets [plug, socket, socket] give anchors with
     * ids 1 and 2.
     */
    public static List<AttachAnchor> collectAttachAnchors(
            ChimerifyPart part
    ) {
        List<AttachAnchor> out =
                new ArrayList<>();

        if (
                part == null
                        || part.sockets == null
        ) {
            return out;
        }

        for (
                int i = 0;
                i <
                        part.sockets.size();
                i++
        ) {
            ChimerifyPart.Socket s =
                    part.sockets.get(i);

            if (
                    s == null
                            || s.isPlug
            ) {
                continue;
            }

            out.add(
                    new AttachAnchor(
                            s.x,
                            s.y,
                            s.z,
                            s.nx,
                            s.ny,
                            s.nz,
                            i
                    )
            );
        }

        return out;
    }

    /**
     * Counts runtime children whose key contains "_sock" + id + "_". The trailing underscore keeps
     * socket 1 from matching keys for socket 12. Negative ids or a missing children map give 0,
     * and non-runtime children never count.
     */
    public static int countChildrenAttachedToSocket(
            ChimerifyPart owner,
            int socketId
    ) {
        if (
                owner == null
                        || owner.children
                        ==
                        null
                        || socketId < 0
        ) {
            return 0;
        }

        int count =
                0;

        String tag =
                "_sock"
                        +
                        socketId
                        +
                        "_";

        for (
                String k :
                owner.children
                        .keySet()
        ) {
            if (isRuntimeAttachmentKey(k) && k.contains(tag)) {
                count++;
            }
        }

        return count;
    }

    /**
     * A null part yields a copy of parent. Otherwise ChimeraTransformUtils composes the part's
     * transform onto parent, and callers pass the result down to that part's children.
     */
    private static Matrix4f buildBaseWorldMatrix(
            ChimerifyPart part,
            Matrix4f parent
    ) {
        if (part == null) {
            return new Matrix4f(
                    parent
            );
        }

        return ChimeraTransformUtils
                .applyPartTransformRecursive(
                        parent,
                        part,
                        false
                );
    }

    /**
     * Root-space box of every cube in the tree, runtime-attached subtrees included.
     */
    public static Bounds3f computeBounds(
            ChimerifyPart root
    ) {
        Bounds3f out =
                new Bounds3f();

        computeBoundsRecursive(
                root,
                buildBaseWorldMatrix(
                        root,
                        new Matrix4f()
                ),
                out,
                true
        );

        return out;
    }

    /**
     * Same box, but every subtree under a runtime key is skipped, so only the built-in shape
     * counts.
     */
    public static Bounds3f computeBodyBounds(
            ChimerifyPart root
    ) {
        Bounds3f out =
                new Bounds3f();

        computeBoundsRecursive(
                root,
                buildBaseWorldMatrix(
                        root,
                        new Matrix4f()
                ),
                out,
                false
        );

        return out;
    }

    private static void computeBoundsRecursive(
            ChimerifyPart part,
            Matrix4f parent,
            Bounds3f out,
            boolean includeRuntime
    ) {
        if (part == null) {
            return;
        }

        if (part.cubes != null) {
            for (
                    ChimerifyPart.CubeDefinition
                            c :
                    part.cubes
            ) {
                includeCube(
                        parent,
                        out,
                        c.originX,
                        c.originY,
                        c.originZ,
                        c.originX
                                + c.sizeX,
                        c.originY
                                + c.sizeY,
                        c.originZ
                                + c.sizeZ
                );
            }
        }

        if (part.children != null) {
            for (
                    Map.Entry<
                            String,
                            ChimerifyPart
                            > entry :
                    part.children
                            .entrySet()
            ) {
                if (
                        !includeRuntime
                                &&
                                isRuntimeAttachmentKey(
                                        entry
                                                .getKey()
                                )
                ) {
                    continue;
                }

                ChimerifyPart child =
                        entry.getValue();

                if (child == null) {
                    continue;
                }

                Matrix4f next =
                        buildBaseWorldMatrix(
                                child,
                                parent
                        );

                computeBoundsRecursive(
                        child,
                        next,
                        out,
                        includeRuntime
                );
            }
        }
    }

    /**
     * Box around every socket and plug position in root space. computePreviewTransform adds it to
     * the fit box, so socket points outside the cubes stay inside the preview.
     */
    public static Bounds3f computeSocketBounds(
            ChimerifyPart root
    ) {
        Bounds3f out = new Bounds3f();

        computeSocketBoundsRecursive(
                root,
                buildBaseWorldMatrix(
                        root,
                        new Matrix4f()
                ),
                out
        );

        return out;
    }

    private static void computeSocketBoundsRecursive(
            ChimerifyPart part,
            Matrix4f parent,
            Bounds3f out
    ) {
        if (part == null) return;

        if (part.sockets != null) {
            for (
                    ChimerifyPart.Socket s :
                    part.sockets
            ) {
                Vector4f p =
                        new Vector4f(
                                s.x,
                                s.y,
                                s.z,
                                1f
                        )
                                .mul(
                                        parent
                                );

                out.include(
                        p.x,
                        p.y,
                        p.z
                );
            }
        }

        if (part.children != null) {
            for (
                    ChimerifyPart child :
                    part.children.values()
            ) {
                Matrix4f next =
                        buildBaseWorldMatrix(
                                child,
                                parent
                        );

                computeSocketBoundsRecursive(
                        child,
                        next,
                        out
                );
            }
        }
    }

    /**
     * Maps root-space model coordinates to screen pixels. Applied to a point, it first moves the
     * focus point to the origin, then rotates by the negated pitch and by yaw plus 180 degrees. It
     * then scales by transform.scale / 16 and finally moves to the preview rectangle's centre. A
     * point at the focus therefore lands at (px + pw/2, py + ph/2).
     */
    public static Matrix4f buildPreviewMatrix(
            EditorState state,
            PreviewTransform transform,
            int px,
            int py,
            int pw,
            int ph
    ) {
        Matrix4f m =
                new Matrix4f()
                        .translate(
                                px
                                        + pw / 2f,
                                py
                                        + ph / 2f,
                                0f
                        );

        // transform.scale holds pixels per unit times 16, so dividing by 16 recovers the pixel
        // factor; 55.3 gives about 3.46 pixels per unit.
        float scale =
                transform.scale
                        /
                        16f;

        m.scale(
                scale,
                scale,
                scale
        );

        m.rotateY(
                        (float)
                                Math.toRadians(
                                        state.previewYaw
                                                +
                                                180f
                                )
                )
                .rotateX(
                        (float)
                                Math.toRadians(
                                        -state.previewPitch
                                )
                );

        m.translate(
                -transform.centerX,
                -transform.centerY,
                -transform.centerZ
        );

        return m;
    }

    /**
     * Picks the focus point and scale for the preview. Without valid bounds, the scale is max(2,
     * 0.12 × the shorter side) × 16 × zoom and the focus is the origin; a 200 by 150 panel gives
     * 18 × 16 = 288 at zoom 1. Otherwise the focus is the centre of the body bounds (or of the
     * full bounds). The scale fits the diagonal of the full plus socket bounds into 72% of the
     * panel after a 27 pixel margin on each side.
     */
    public static PreviewTransform computePreviewTransform(
            EditorState state,
            ChimerifyPart root,
            int pw,
            int ph
    ) {
        Bounds3f full =
                computeBounds(root);

        if (!full.isValid()) {
            return new PreviewTransform(
                    Math.max(
                            2f,
                            Math.min(
                                    pw,
                                    ph
                            )
                                    *
                                    0.12f
                    )
                            *
                            16f
                            *
                            state.previewZoom,
                    0f,
                    0f,
                    0f
            );
        }

        Bounds3f body =
                computeBodyBounds(root);

        // Attaching parts under runtime keys changes the full bounds but not the body bounds, so
        // the focus point stays where it was.
        Bounds3f anchor =
                body.isValid()
                        ? body
                        : full;

        float cx =
                (anchor.minX + anchor.maxX)
                        * 0.5f;

        float cy =
                (anchor.minY + anchor.maxY)
                        * 0.5f;

        float cz =
                (anchor.minZ + anchor.maxZ)
                        * 0.5f;

        Bounds3f socket =
                computeSocketBounds(root);

        Bounds3f scaleB =
                new Bounds3f();

        // Union of cube and socket bounds; if that is not valid, the cube bounds are used as they
        // are.
        scaleB.includeBounds(full);

        scaleB.includeBounds(socket);

        if (!scaleB.isValid()) {
            scaleB = full;
        }

        // The diagonal is used because no yaw or pitch can make the projected model wider than its
        // diagonal.
        float dia =
                (float)
                        Math.sqrt(
                                Math.pow(
                                        scaleB.maxX
                                                - scaleB.minX,
                                        2.0
                                ) +
                                        Math.pow(
                                                scaleB.maxY
                                                        - scaleB.minY,
                                                2.0
                                        ) +
                                        Math.pow(
                                                scaleB.maxZ
                                                        - scaleB.minZ,
                                                2.0
                                        )
                        );

        float pad =
                27f;

        float fitW =
                Math.max(
                        24f,
                        (pw - pad * 2f)
                                *
                                0.72f
                );

        float fitH =
                Math.max(
                        24f,
                        (ph - pad * 2f)
                                *
                                0.72f
                );

        // Example: pw 200, ph 150 and diagonal 20 give fitW = 146 × 0.72 = 105.12 and fitH = 96 ×
        // 0.72 = 69.12. autoScale is then 69.12 / 20 = 3.456 pixels per unit, stored as about 55.3
        // after × 16.
        float autoScale =
                Math.min(
                        fitW
                                / dia,
                        fitH
                                / dia
                );

        return new PreviewTransform(
                Mth.m_14036_(
                        autoScale *
                                16f *
                                state.previewZoom,
                        0.005f,
                        4096f
                ),
                cx,
                cy,
                cz
        );
    }

    /**
     * Same search without the detachable filter, returning only the part.
     */
    public static ChimerifyPart findPartAtPreview(
            EditorState state,
            int mx,
            int my
    ) {
        PartHitRef hit =
                findBestPartHitAtPreview(
                        state,
                        mx,
                        my,
                        false
                );

        return hit != null
                ? hit.part
                : null;
    }

    public static PartHitRef findDetachablePartAtPreview(
            EditorState state,
            int mx,
            int my
    ) {
        return findBestPartHitAtPreview(
                state,
                mx,
                my,
                true
        );
    }

    /**
     * Picks among rendered part boxes that contain the mouse, allowing 2 pixels of slack. Score =
     * 18 × ln(area + 1) + 0.45 × distance to the box centre, lower wins, so small parts beat the
     * larger ones enclosing them. Example: a 100 px² part with the mouse 10 px from its centre
     * scores 83.1 + 4.5 = 87.6, while a 1000 px² part scores at least 124.4. The detachable filter
     * uses the one-argument check, which looks only at parent and key.
     */
    public static PartHitRef findBestPartHitAtPreview(
            EditorState state,
            int mx,
            int my,
            boolean detachableOnly
    ) {
        if (
                state.renderedPartHits.isEmpty()
        ) {
            return null;
        }

        PartHitRef best =
                null;

        float bestScore =
                Float.MAX_VALUE;

        for (
                PartHitRef ref :
                state.renderedPartHits
        ) {
            if (
                    ref == null
                            ||
                            ref.part ==
                                    null
                            || (
                            detachableOnly
                                    && !isDetachableHitRef(
                                    ref
                            )
                    )
            ) {
                continue;
            }

            float pad =
                    2f;

            // The 2 pixel slack on every side lets very thin parts still be picked.
            if (
                    mx
                            <
                            ref.minX
                                    - pad
                            ||
                            mx
                                    >
                                    ref.maxX
                                            +
                                            pad
                            ||
                            my
                                    <
                                    ref.minY
                                            -
                                            pad
                            ||
                            my
                                    >
                                    ref.maxY
                                            +
                                            pad
            ) {

                continue;
            }

            float dx =
                    mx
                            -
                            ref.centerX;

            float dy =
                    my
                            -
                            ref.centerY;

            float centerDist =
                    (float)
                            Math.sqrt(
                                    dx *
                                            dx
                                            +
                                            dy *
                                                    dy
                            );

            float score =
                    (float)
                            Math.log(
                                    ref.area
                                            +
                                            1f
                            )
                            *
                            18f
                            +
                            centerDist
                                    *
                                    0.45f;

            if (
                    score
                            <
                            bestScore
            ) {
                bestScore =
                        score;

                best =
                        ref;
            }
        }

        return best;
    }

    /**
     * Structural check only: the hit has a parent and a non-empty key. The two-argument overload
     * adds the body and identity checks.
     */
    private static boolean isDetachableHitRef(
            PartHitRef hit
    ) {
        return hit != null
                && hit.parentPart != null
                && hit.parentChildKey != null
                && !hit.parentChildKey.isEmpty();
    }

    /**
     * Returns the nearest socket with capacity within 15 pixels of the mouse (squared distance
     * under 225), or null.
     */
    public static AttachRef findSocketAtPreview(
            EditorState state,
            int mx,
            int my
    ) {
        if (
                state.renderedSockets.isEmpty()
        ) {
            return null;
        }

        AttachRef best =
                null;

        float bestDistSq =
                Float.MAX_VALUE;

        for (
                AttachRef ref :
                state.renderedSockets
        ) {
            if (
                    ref == null
                            || !ref.hasCapacity()
            ) {
                continue;
            }

            float dx =
                    mx - ref.screenX;

            float dy =
                    my - ref.screenY;

            float distSq =
                    dx * dx
                            +
                            dy * dy;

            // Strict comparison, so a socket exactly 15 pixels away is missed.
            if (
                    distSq <
                            225f
                            &&
                            distSq <
                                    bestDistSq
            ) {
                bestDistSq =
                        distSq;

                best =
                        ref;
            }
        }

        return best;
    }

    /**
     * Searches poses for attaching child to the socket without look input. For each plug it aligns
     * the plug normal against the socket and may inherit the extra turn of a runtime child already
     * on that socket, found by resolveSocketReference. It then tries 5 twists, 3 × 3 tilts and 3
     * rolls, 135 poses per plug. Each pose gets a plug-aligned pivot, an optional outward nudge
     * and a weighted score. The best pose that meets the validity thresholds wins; otherwise the
     * best-scoring pose overall.
     */
    public static AttachmentPlacement resolveAttachmentPlacement(
            EditorState state,
            AttachRef target,
            ChimerifyPart child
    ) {
        if (
                target == null
                        || child == null
        ) {
            return null;
        }

        List<ChimerifyPart.Socket> plugs =
                collectPlugs(
                        child
                );

        // Without a plug there is nothing to seat on the socket, so no placement is produced.
        if (
                plugs.isEmpty()
        ) {
            return null;
        }

        SocketReference reference =
                resolveSocketReference(
                        state,
                        target
                );

        Vector3f socketOutward =
                resolveSocketOutwardNormal(
                        target
                );

        Vector3f targetForPlug =
                new Vector3f(
                        -socketOutward.x,
                        -socketOutward.y,
                        -socketOutward.z
                );

        // The socket's own outward direction, bent away from the owner's centre, is what exit
        // direction and outward excess are judged against.
        Vector3f desiredOutward =
                computeDesiredOutwardDirection(
                        target,
                        socketOutward
                );

        List<LocalAabb> blockers =
                collectAttachBlockers(
                        target.owner
                );

        // Child centre in its own unrotated space; missing bounds use the origin.
        Bounds3f childBounds =
                computePartLocalBounds(
                        child
                );

        float centerX =
                childBounds.isValid()
                        ? (childBounds.minX + childBounds.maxX) * 0.5f
                        : 0F;

        float centerY =
                childBounds.isValid()
                        ? (childBounds.minY + childBounds.maxY) * 0.5f
                        : 0F;

        float centerZ =
                childBounds.isValid()
                        ? (childBounds.minZ + childBounds.maxZ) * 0.5f
                        : 0F;

        // The reference child's Euler angles turned back into a quaternion, so candidates can be
        // compared with it and composed with it.
        Quaternionf referenceRotation =
                reference != null && reference.euler != null
                        ? partEulerToQuaternion(
                                reference.euler[0],
                                reference.euler[1],
                                reference.euler[2]
                        )
                        : null;

        Quaternionf referenceLocalDelta =
                null;

        if (
                reference != null
                        && reference.plug != null
                        && referenceRotation != null
        ) {
            Bounds3f refBounds =
                    computePartLocalBounds(
                            reference.child
                    );

            float rcx =
                    refBounds.isValid()
                            ? (refBounds.minX + refBounds.maxX) * 0.5f
                            : 0F;

            float rcy =
                    refBounds.isValid()
                            ? (refBounds.minY + refBounds.maxY) * 0.5f
                            : 0F;

            float rcz =
                    refBounds.isValid()
                            ? (refBounds.minZ + refBounds.maxZ) * 0.5f
                            : 0F;

            Vector3f defaultRefNormal =
                    safeDirection(
                            reference.plug.x - rcx,
                            reference.plug.y - rcy,
                            reference.plug.z - rcz,
                            0f,
                            1f,
                            0f
                    );

            Vector3f referencePlugNormal =
                    safeDirection(
                            reference.plug.nx,
                            reference.plug.ny,
                            reference.plug.nz,
                            defaultRefNormal.x,
                            defaultRefNormal.y,
                            defaultRefNormal.z
                    );

            Quaternionf referenceBase =
                    quaternionFromTo(
                            referencePlugNormal,
                            targetForPlug
                    );

            // referenceBase⁻¹ × referenceRotation is the rotation the reference child has on top
            // of facing its plug into the socket. Multiplying each new baseAlignment by this delta
            // gives the new part the same extra rotation.
            referenceLocalDelta =
                    new Quaternionf(
                            referenceBase
                    )
                            .invert()
                            .mul(
                                    referenceRotation
                            );
        }

        AttachmentPlacement bestValid =
                null;

        AttachmentPlacement defaultPlacement =
                null;

        for (
                ChimerifyPart.Socket plug :
                plugs
        ) {
            if (plug == null) {
                continue;
            }

            // When the plug's own normal is too short, the fallback is the direction from the
            // child's box centre to the plug.
            Vector3f defaultNormal =
                    safeDirection(
                            plug.x - centerX,
                            plug.y - centerY,
                            plug.z - centerZ,
                            0f,
                            1f,
                            0f
                    );

            Vector3f plugNormal =
                    safeDirection(
                            plug.nx,
                            plug.ny,
                            plug.nz,
                            defaultNormal.x,
                            defaultNormal.y,
                            defaultNormal.z
                    );

            Quaternionf baseAlignment =
                    quaternionFromTo(
                            plugNormal,
                            targetForPlug
                    );

            Quaternionf inheritedPose =
                    referenceLocalDelta != null
                            ? new Quaternionf(
                            baseAlignment
                    )
                            .mul(
                                    referenceLocalDelta
                            )
                            : new Quaternionf(
                            baseAlignment
                    );

            // The direction from the plug to the child centre, rotated by inheritedPose below, is
            // the axis that the roll offsets spin around.
            Vector3f childOutLocal =
                    safeDirection(
                            centerX - plug.x,
                            centerY - plug.y,
                            centerZ - plug.z,
                            1f,
                            0f,
                            0f
                    );

            Vector3f axis =
                    safeDirection(
                            targetForPlug.x,
                            targetForPlug.y,
                            targetForPlug.z,
                            0f,
                            1f,
                            0f
                    );

            // axis, lateralA and lateralB form three perpendicular directions: the socket axis and
            // two tilt axes across it.
            Vector3f lateralA =
                    perpendicularReference(
                            axis,
                            new Vector3f(
                                    0f,
                                    1f,
                                    0f
                            )
                    );

            Vector3f lateralB =
                    safeDirection(
                            new Vector3f(
                                    axis
                            )
                                    .cross(
                                            lateralA
                                    )
                                    .x,
                            new Vector3f(
                                    axis
                            )
                                    .cross(
                                            lateralA
                                    )
                                    .y,
                            new Vector3f(
                                    axis
                            )
                                    .cross(
                                            lateralA
                                    )
                                    .z,
                            0f,
                            0f,
                            1f
                    );

            Vector3f outAxis =
                    rotateVectorByQuaternion(
                            childOutLocal,
                            inheritedPose
                    );

            outAxis =
                    safeDirection(
                            outAxis.x,
                            outAxis.y,
                            outAxis.z,
                            lateralA.x,
                            lateralA.y,
                            lateralA.z
                    );

            // Offsets are in degrees: twist of ±8 and ±16 about the socket axis, tilts of ±6 about
            // each lateral axis, and a roll of ±6 about the child's outward axis.
            float[] twistOffsets =
                    {
                            0f,
                            (float)
                                    Math.toRadians(
                                            8
                                    ),
                            (float)
                                    Math.toRadians(
                                            -8
                                    ),
                            (float)
                                    Math.toRadians(
                                            16
                                    ),
                            (float)
                                    Math.toRadians(
                                            -16
                                    )
                    };

            float[] tiltOffsets =
                    {
                            0f,
                            (float)
                                    Math.toRadians(
                                            6
                                    ),
                            (float)
                                    Math.toRadians(
                                            -6
                                    )
                    };

            float[] rollOffsets =
                    {
                            0f,
                            (float)
                                    Math.toRadians(
                                            6
                                    ),
                            (float)
                                    Math.toRadians(
                                            -6
                                    )
                    };

            for (
                    float twist :
                    twistOffsets
            ) {
                for (
                        float tiltA :
                        tiltOffsets
                ) {
                    for (
                            float tiltB :
                            tiltOffsets
                    ) {
                        for (
                                float roll :
                                rollOffsets
                        ) {
                            // Offsets stack onto identity, and zero offsets are skipped, so the
                            // unperturbed pose stays exactly inheritedPose.
                            Quaternionf perturb =
                                    new Quaternionf();

                            if (twist != 0f) {
                                perturb.rotateAxis(
                                        twist,
                                        axis.x,
                                        axis.y,
                                        axis.z
                                );
                            }

                            if (tiltA != 0f) {
                                perturb.rotateAxis(
                                        tiltA,
                                        lateralA.x,
                                        lateralA.y,
                                        lateralA.z
                                );
                            }

                            if (tiltB != 0f) {
                                perturb.rotateAxis(
                                        tiltB,
                                        lateralB.x,
                                        lateralB.y,
                                        lateralB.z
                                );
                            }

                            if (roll != 0f) {
                                perturb.rotateAxis(
                                        roll,
                                        outAxis.x,
                                        outAxis.y,
                                        outAxis.z
                                );
                            }

                            // perturb × inheritedPose applies inheritedPose first and the offsets
                            // after it, so twist and tilts act about socket-frame axes.
                            Quaternionf candidateQ =
                                    new Quaternionf(
                                            perturb
                                    )
                                            .mul(
                                                    inheritedPose
                                            );

                            float[] euler =
                                    quaternionToPartEuler(
                                            candidateQ
                                    );

                            float rotX =
                                    euler[0];

                            float rotY =
                                    euler[1];

                            float rotZ =
                                    euler[2];

                            float[] pivot =
                                    computePlugAlignedPivot(
                                            target,
                                            plug,
                                            rotX,
                                            rotY,
                                            rotZ
                                    );

                            // If the pose overlaps blockers, the pivot is pushed out along the
                            // socket normal. A null result keeps the plug-aligned pivot and leaves
                            // the overlap term to penalize it.
                            float[] nudged =
                                    resolveAttachPivotWithoutIntersection(
                                            target,
                                            child,
                                            pivot[0],
                                            pivot[1],
                                            pivot[2],
                                            rotX,
                                            rotY,
                                            rotZ,
                                            socketOutward,
                                            plug
                                    );

                            if (nudged != null) {
                                pivot =
                                        nudged;
                            }

                            float overlap =
                                    overlapVolumeAtPlacement(
                                            child,
                                            blockers,
                                            pivot[0],
                                            pivot[1],
                                            pivot[2],
                                            rotX,
                                            rotY,
                                            rotZ
                                    );

                            float insideRatio =
                                    computeControlPointInsideRatio(
                                            child,
                                            blockers,
                                            pivot[0],
                                            pivot[1],
                                            pivot[2],
                                            rotX,
                                            rotY,
                                            rotZ
                                    );

                            float outwardExcess =
                                    computeOutwardExcessNormalized(
                                            target,
                                            child,
                                            pivot[0],
                                            pivot[1],
                                            pivot[2],
                                            rotX,
                                            rotY,
                                            rotZ,
                                            desiredOutward
                                    );

                            // Nonzero only when the nudge moved the pivot off the plug-aligned
                            // position.
                            float slip =
                                    computeSocketSlipDistance(
                                            target,
                                            plug,
                                            pivot[0],
                                            pivot[1],
                                            pivot[2],
                                            rotX,
                                            rotY,
                                            rotZ
                                    );

                            // Checks that the plug still faces into the socket after the offsets
                            // and the Euler conversion.
                            float normalError =
                                    alignmentError(
                                            plugNormal,
                                            targetForPlug,
                                            rotX,
                                            rotY,
                                            rotZ
                                    );

                            Vector3f rotatedPlugNormal =
                                    rotateVectorByEuler(
                                            plugNormal.x,
                                            plugNormal.y,
                                            plugNormal.z,
                                            rotX,
                                            rotY,
                                            rotZ
                                    );

                            // The exit direction is the reversed rotated plug normal. The penalty
                            // is 0 when it matches desiredOutward and 2 when it points the
                            // opposite way.
                            Vector3f exitDir =
                                    safeDirection(
                                            -rotatedPlugNormal.x,
                                            -rotatedPlugNormal.y,
                                            -rotatedPlugNormal.z,
                                            desiredOutward.x,
                                            desiredOutward.y,
                                            desiredOutward.z
                                    );

                            float silhouettePenalty =
                                    1F -
                                            Mth.m_14036_(
                                                    exitDir.dot(
                                                            desiredOutward
                                                    ),
                                                    -1F,
                                                    1F
                                            );

                            // With a reference, closeness is measured to the existing runtime
                            // child's pose; otherwise it is measured to the plain alignment.
                            float closenessToReference =
                                    referenceRotation != null
                                            ? quaternionAngularDistance(
                                                    referenceRotation,
                                                    candidateQ
                                            )
                                            : quaternionAngularDistance(
                                                    baseAlignment,
                                                    candidateQ
                                            );

                            // Example: closeness 0.1 rad and an 8 degree twist, with every other
                            // term 0, give 0.8 + 0.1396 × 0.25 ≈ 0.835. Inside ratio and slip
                            // carry the heaviest weights, 120 and 90, so they dominate quickly.
                            float score =
                                    closenessToReference *
                                            8F +
                                            overlap *
                                                    0.75F +
                                            insideRatio *
                                                    120F +
                                            outwardExcess *
                                                    30F +
                                            silhouettePenalty *
                                                    12F +
                                            normalError *
                                                    50F +
                                            slip *
                                                    90F +
                                            (
                                                    Math.abs(
                                                            twist
                                                    ) +
                                                            Math.abs(
                                                                    tiltA
                                                            ) +
                                                            Math.abs(
                                                                    tiltB
                                                            ) +
                                                            Math.abs(
                                                                    roll
                                                            )
                                            ) *
                                                    0.25F;

                            AttachmentPlacement
                                    candidate =
                                    new AttachmentPlacement();

                            candidate.plug =
                                    plug;

                            candidate.baseRotX =
                                    rotX;

                            candidate.baseRotY =
                                    rotY;

                            candidate.baseRotZ =
                                    rotZ;

                            candidate.basePivotX =
                                    pivot[0];

                            candidate.basePivotY =
                                    pivot[1];

                            candidate.basePivotZ =
                                    pivot[2];

                            candidate.score =
                                    score;

                            // Validity thresholds. Slip above 0.45 fails, so a nudge at step 6
                            // (0.5) makes a pose invalid, while step 5 (0.05 + 0.45 × 5/6 = 0.425)
                            // still passes.
                            boolean valid =
                                    insideRatio <= 0.55F &&
                                            outwardExcess <= 1.2F &&
                                            slip <= 0.45F &&
                                            normalError <= 0.22F;

                            // A new pose must improve the score by more than 0.0001, so among
                            // near-equal scores the earliest pose in loop order is kept.
                            if (
                                    valid &&
                                            (
                                                    bestValid == null ||
                                                            candidate.score <
                                                                    bestValid.score -
                                                                            0.0001F
                                            )
                            ) {
                                bestValid =
                                        candidate;
                            }

                            if (
                                    defaultPlacement == null ||
                                            candidate.score <
                                                    defaultPlacement.score -
                                                            0.0001F
                            ) {
                                defaultPlacement =
                                        candidate;
                            }
                        }
                    }
                }
            }
        }

        if (bestValid != null) {
            return bestValid;
        }

        // Builds a plain alignment placement with score 0 for each plug, but assigns it only when
        // no pose was recorded above; the first plug then wins.
        for (
                ChimerifyPart.Socket plug :
                plugs
        ) {
            if (plug == null) {
                continue;
            }

            Bounds3f cb =
                    computePartLocalBounds(
                            child
                    );

            float cx =
                    cb.isValid()
                            ? (
                            cb.minX +
                                    cb.maxX
                    )
                            * 0.5F
                            : 0F;

            float cy =
                    cb.isValid()
                            ? (
                            cb.minY +
                                    cb.maxY
                    )
                            * 0.5F
                            : 0F;

            float cz =
                    cb.isValid()
                            ? (
                            cb.minZ +
                                    cb.maxZ
                    )
                            * 0.5F
                            : 0F;

            Vector3f def =
                    safeDirection(
                            plug.x - cx,
                            plug.y - cy,
                            plug.z - cz,
                            0F,
                            1F,
                            0F
                    );

            Vector3f pn =
                    safeDirection(
                            plug.nx,
                            plug.ny,
                            plug.nz,
                            def.x,
                            def.y,
                            def.z
                    );

            Quaternionf baseQ =
                    quaternionFromTo(
                            pn,
                            targetForPlug
                    );

            float[] e =
                    quaternionToPartEuler(
                            baseQ
                    );

            float[] p =
                    computePlugAlignedPivot(
                            target,
                            plug,
                            e[0],
                            e[1],
                            e[2]
                    );

            AttachmentPlacement
                    candidate =
                    new AttachmentPlacement();

            candidate.plug =
                    plug;

            candidate.baseRotX =
                    e[0];

            candidate.baseRotY =
                    e[1];

            candidate.baseRotZ =
                    e[2];

            candidate.basePivotX =
                    p[0];

            candidate.basePivotY =
                    p[1];

            candidate.basePivotZ =
                    p[2];

            candidate.score =
                    0F;

            if (
                    defaultPlacement ==
                            null
            ) {
                defaultPlacement =
                        candidate;
            }
        }

        return defaultPlacement;
    }

    /**
     * Head-specific search. For each plug it aligns the plug normal into the socket and tries
     * twists of 0, 90, 180 and -90 degrees about the socket axis, with no nudge and no validity
     * filter. The lowest score wins. The weights are normal error 90, end-direction error 80,
     * overlap 1.1, inside ratio 150 and slip 85, plus a tiny twist cost so 0 wins exact ties.
     * Returns null without plugs.
     */
    public static AttachmentPlacement resolveHeadAttachmentPlacement(
            EditorState state,
            AttachRef target,
            ChimerifyPart head
    ) {
        if (
                target == null
                        || head == null
        ) {
            return null;
        }

        List<ChimerifyPart.Socket> plugs =
                collectPlugs(
                        head
                );

        if (
                plugs.isEmpty()
        ) {
            return null;
        }

        Vector3f socketOutward =
                resolveSocketOutwardNormal(
                        target
                );

        Vector3f targetForPlug =
                new Vector3f(
                        -socketOutward.x,
                        -socketOutward.y,
                        -socketOutward.z
                );

        List<LocalAabb> blockers =
                collectAttachBlockers(
                        target.owner
                );

        Bounds3f bounds =
                computePartLocalBounds(
                        head
                );

        float centerX =
                bounds.isValid()
                        ? (bounds.minX + bounds.maxX) * 0.5F
                        : 0F;

        float centerY =
                bounds.isValid()
                        ? (bounds.minY + bounds.maxY) * 0.5F
                        : 0F;

        float centerZ =
                bounds.isValid()
                        ? (bounds.minZ + bounds.maxZ) * 0.5F
                        : 0F;

        AttachmentPlacement best =
                null;

        for (
                ChimerifyPart.Socket plug :
                plugs
        ) {
            if (plug == null) {
                continue;
            }

            Vector3f def =
                    safeDirection(
                            plug.x - centerX,
                            plug.y - centerY,
                            plug.z - centerZ,
                            0F,
                            1F,
                            0F
                    );

            Vector3f pn =
                    safeDirection(
                            plug.nx,
                            plug.ny,
                            plug.nz,
                            def.x,
                            def.y,
                            def.z
                    );

            Quaternionf baseQ =
                    quaternionFromTo(
                            pn,
                            targetForPlug
                    );

            // Calls the six-argument computeHeadEndDirectionLocal overload.
            Vector3f headEndLocal =
                    computeHeadEndDirectionLocal(
                            head,
                            plug,
                            bounds,
                            centerX,
                            centerY,
                            centerZ
                    );

            float[] twistCandidates =
                    {
                            0F,
                            1.5707964F,
                            3.1415927F,
                            -1.5707964F
                    };

            for (
                    float twist :
                    twistCandidates
            ) {
                // twistQ × baseQ applies the alignment first and then turns the head about the
                // socket axis, which keeps the plug normal pointing into the socket.
                Quaternionf twistQ =
                        new Quaternionf()
                                .rotateAxis(
                                        twist,
                                        targetForPlug.x,
                                        targetForPlug.y,
                                        targetForPlug.z
                                );

                Quaternionf candidateQ =
                        new Quaternionf(
                                twistQ
                        )
                                .mul(
                                        baseQ
                                );

                float[] euler =
                        quaternionToPartEuler(
                                candidateQ
                        );

                float rotX =
                        euler[0];

                float rotY =
                        euler[1];

                float rotZ =
                        euler[2];

                float[] pivot =
                        computePlugAlignedPivot(
                                target,
                                plug,
                                rotX,
                                rotY,
                                rotZ
                        );

                float normalError =
                        alignmentError(
                                pn,
                                targetForPlug,
                                rotX,
                                rotY,
                                rotZ
                        );

                float overlap =
                        overlapVolumeAtPlacement(
                                head,
                                blockers,
                                pivot[0],
                                pivot[1],
                                pivot[2],
                                rotX,
                                rotY,
                                rotZ
                        );

                float insideRatio =
                        computeControlPointInsideRatio(
                                head,
                                blockers,
                                pivot[0],
                                pivot[1],
                                pivot[2],
                                rotX,
                                rotY,
                                rotZ
                        );

                float slip =
                        computeSocketSlipDistance(
                                target,
                                plug,
                                pivot[0],
                                pivot[1],
                                pivot[2],
                                rotX,
                                rotY,
                                rotZ
                        );

                Vector3f endDir =
                        rotateVectorByEuler(
                                headEndLocal.x,
                                headEndLocal.y,
                                headEndLocal.z,
                                rotX,
                                rotY,
                                rotZ
                        );

                Vector3f endDirSafe =
                        safeDirection(
                                endDir.x,
                                endDir.y,
                                endDir.z,
                                targetForPlug.x,
                                targetForPlug.y,
                                targetForPlug.z
                        );

                float oppositeDot =
                        Mth.m_14036_(
                                endDirSafe.dot(
                                        targetForPlug
                                ),
                                -1f,
                                1f
                        );

                // 0 when the head's end direction points into the socket, and 2 when it points
                // straight out.
                float oppositeError =
                        1F -
                                oppositeDot;

                float score =
                        normalError *
                                90F +
                                oppositeError *
                                        80F +
                                overlap *
                                        1.1F +
                                insideRatio *
                                        150F +
                                slip *
                                        85F +
                                Math.abs(
                                        twist
                                ) *
                                        0.05F;

                AttachmentPlacement
                        candidate =
                        new AttachmentPlacement();

                candidate.plug =
                        plug;

                candidate.baseRotX =
                        rotX;

                candidate.baseRotY =
                        rotY;

                candidate.baseRotZ =
                        rotZ;

                candidate.basePivotX =
                        pivot[0];

                candidate.basePivotY =
                        pivot[1];

                candidate.basePivotZ =
                        pivot[2];

                candidate.score =
                        score;

                if (
                        best == null ||
                                candidate.score <
                                        best.score -
                                                0.0001F
                ) {
                    best =
                            candidate;
                }
            }
        }

        return best;
    }

    /**
     * Direction treated as the head's end axis in its own space. For a non-null plug,
     * safeDirection always yields a unit vector here, so the normalized plug normal is always
     * returned. With a null plug, the direction to the bounds corner farthest from the centre is
     * used. Example: for bounds [0,4]³ with centre (2,2,2) all corners tie, so the first, (0,0,0),
     * gives (-2,-2,-2) normalized.
     */
    public static Vector3f computeHeadEndDirectionLocal(
            ChimerifyPart part,
            ChimerifyPart.Socket plug,
            Bounds3f bounds,
            float centerX,
            float centerY,
            float centerZ
    ) {
        if (plug != null) {
            Vector3f byNormal =
                    safeDirection(
                            plug.nx,
                            plug.ny,
                            plug.nz,
                            0F,
                            1F,
                            0F
                    );

            if (
                    byNormal.lengthSquared() >
                            1E-6F
            ) {
                return byNormal;
            }
        }

        float px =
                plug != null
                        ? plug.x
                        : centerX;

        float py =
                plug != null
                        ? plug.y
                        : centerY;

        float pz =
                plug != null
                        ? plug.z
                        : centerZ;

        Bounds3f useBounds =
                bounds != null && bounds.isValid()
                        ? bounds
                        : computePartLocalBounds(
                                part
                        );

        if (
                useBounds != null &&
                        useBounds.isValid()
        ) {
            float[] xs =
                    {
                            useBounds.minX,
                            useBounds.maxX
                    };

            float[] ys =
                    {
                            useBounds.minY,
                            useBounds.maxY
                    };

            float[] zs =
                    {
                            useBounds.minZ,
                            useBounds.maxZ
                    };

            float bestDistSq =
                    -1F;

            Vector3f best =
                    null;

            for (
                    float x : xs
            ) {
                for (
                        float y : ys
                ) {
                    for (
                            float z : zs
                    ) {
                        float dx =
                                x - px;

                        float dy =
                                y - py;

                        float dz =
                                z - pz;

                        float distSq =
                                dx * dx +
                                        dy * dy +
                                        dz * dz;

                        // Strict comparison, so the first corner at the greatest distance is kept.
                        if (
                                distSq >
                                        bestDistSq
                        ) {
                            bestDistSq =
                                    distSq;

                            best =
                                    new Vector3f(
                                            dx,
                                            dy,
                                            dz
                                    );
                        }
                    }
                }
            }

            if (
                    best != null &&
                            best.lengthSquared() >
                                    1E-6F
            ) {
                return safeDirection(
                        best.x,
                        best.y,
                        best.z,
                        0F,
                        1F,
                        0F
                );
            }
        }

        return safeDirection(
                centerX - px,
                centerY - py,
                centerZ - pz,
                0F,
                1F,
                0F
        );
    }

    /**
     * Builds the key under which a newly attached child is stored in the owner's children. With a
     * children map, the key is made unique against the existing keys; without one, a base key for
     * the socket is used. A null child or target gives a fixed literal key.
     */
    public static String buildRuntimeAttachmentKey(
            ChimerifyPart child,
            AttachRef target
    ) {
        if (
                child == null ||
                        target == null
        ) {
            return "runtime:part_sock0_part_1";
        }

        if (
                target.owner == null ||
                        target.owner.children == null
        ) {
            return RuntimeAttachmentKeys
                    .buildBaseKey(
                            child,
                            target.socketId
                    );
        }

        return RuntimeAttachmentKeys
                .buildUniqueKey(
                        child,
                        target.socketId,
                        target.owner.children.keySet()
                );
    }

    /**
     * Finds the runtime child already sitting on the socket. Among the owner's runtime-keyed
     * children whose pivot lies within 0.6 of the socket centre (squared 0.36), the nearest wins.
     * The reference holds that child, its base angles and its first plug in list order. Unlike
     * resolveOriginalSocketReference, built-in children and plug normals play no part here.
     */
    public static SocketReference resolveSocketReference(
            EditorState state,
            AttachRef target
    ) {
        ChimerifyPart root =
                state.getRootBody();

        if (
                target == null ||
                        target.owner == null ||
                        target.owner.children == null ||
                        root == null
        ) {
            return null;
        }

        ReferenceMatch best =
                null;

        ChimerifyPart bestChild =
                null;

        for (
                Map.Entry<
                        String,
                        ChimerifyPart
                        > entry :
                target.owner.children.entrySet()
        ) {
            ChimerifyPart child =
                    entry.getValue();

            // Only runtime-keyed children qualify, the opposite of findOriginalSocketChild, which
            // skips them.
            if (
                    child == null ||
                            !isRuntimeAttachmentKey(
                                    entry.getKey()
                            )
            ) {
                continue;
            }

            ReferenceMatch m =
                    matchSocketToReference(
                            target,
                            child
                    );

            if (
                    m != null &&
                            (
                                    best == null ||
                                            m.distanceSq <
                                                    best.distanceSq
                            )
            ) {
                best =
                        m;

                bestChild =
                        child;
            }
        }

        if (bestChild == null) {
            return null;
        }

        SocketReference ref =
                new SocketReference();

        ref.child =
                bestChild;

        ref.euler =
                new float[]
                        {
                                bestChild.baseRotX,
                                bestChild.baseRotY,
                                bestChild.baseRotZ
                        };

        // Takes the first plug in list order, not the best-matching one.
        if (bestChild.sockets != null) {
            for (
                    ChimerifyPart.Socket s :
                    bestChild.sockets
            ) {
                if (
                        s != null &&
                                s.isPlug
                ) {
                    ref.plug =
                            s;

                    break;
                }
            }
        }

        return ref;
    }

    /**
     * Uses pivot distance only. Example: an offset of (0.3, 0.4, 0) has squared distance 0.25,
     * which is within 0.36, and scores 25; an offset of length 0.7 is rejected.
     */
    private static ReferenceMatch matchSocketToReference(
            AttachRef target,
            ChimerifyPart child
    ) {
        float dx =
                child.basePivotX
                        - target.localCenterX;

        float dy =
                child.basePivotY
                        - target.localCenterY;

        float dz =
                child.basePivotZ
                        - target.localCenterZ;

        float distSq =
                dx * dx +
                        dy * dy +
                        dz * dz;

        if (
                distSq >
                        0.36f
        ) {
            return null;
        }

        ReferenceMatch m =
                new ReferenceMatch();

        m.distanceSq =
                distSq;

        m.score =
                distSq *
                        100f;

        return m;
    }

    /**
     * Returns the base pivot unchanged when its overlap with blockers is at most 1e-4. Otherwise
     * it tries six pushes along the normalized socket outward, from 0.125 up to 0.5 units, and
     * returns the first with no overlap. Null means no step cleared the blockers, or target or
     * child bounds are missing.
     */
    public static float[] resolveAttachPivotWithoutIntersection(
            AttachRef target,
            ChimerifyPart child,
            float baseX,
            float baseY,
            float baseZ,
            float rotX,
            float rotY,
            float rotZ,
            Vector3f socketOutward,
            ChimerifyPart.Socket plug
    ) {
        if (target == null) {
            return null;
        }

        Bounds3f childBounds =
                computePartLocalBounds(
                        child,
                        rotX,
                        rotY,
                        rotZ
                );

        if (!childBounds.isValid()) {
            return null;
        }

        List<LocalAabb> blockers =
                collectAttachBlockers(
                        target.owner
                );

        float baseOverlap =
                overlapVolumeAtPlacement(
                        child,
                        blockers,
                        baseX,
                        baseY,
                        baseZ,
                        rotX,
                        rotY,
                        rotZ
                );

        if (
                baseOverlap <=
                        1.0e-4f
        ) {
            return new float[]
                    {
                            baseX,
                            baseY,
                            baseZ
                    };
        }

        Vector3f push =
                new Vector3f(
                        socketOutward
                ).normalize();

        for (
                int step = 1;
                step <=
                        6;
                step++
        ) {
            float amt =
                    0.05f +
                            0.45f *
                                    (step / 6f);

            float px =
                    baseX +
                            push.x *
                                    amt;

            float py =
                    baseY +
                            push.y *
                                    amt;

            float pz =
                    baseZ +
                            push.z *
                                    amt;

            if (
                    overlapVolumeAtPlacement(
                            child,
                            blockers,
                            px,
                            py,
                            pz,
                            rotX,
                            rotY,
                            rotZ
                    ) <=
                            1.0e-4f
            ) {
                return new float[]
                        {
                                px,
                                py,
                                pz
                        };
            }
        }

        return null;
    }

    /**
     * Full detach check. The part must not be the root body or anything marked BODY, and its
     * parent must still map the recorded key to this exact object. The identity check rejects hit
     * refs from an earlier render once the tree has changed.
     */
    public static boolean isDetachableHitRef(
            EditorState state,
            PartHitRef ref
    ) {
        ChimerifyPart root =
                state.getRootBody();

        if (
                ref == null ||
                        ref.part == null ||
                        root == null
        ) {
            return false;
        }

        if (
                ref.part == root ||
                        ref.part.getCanonicalSlot() == CanonicalPartSlot.BODY ||
                        ref.part.getPartCategory() == ChimerifyPart.PartCategory.BODY
        ) {
            return false;
        }

        if (
                ref.parentPart == null ||
                        ref.parentChildKey == null ||
                        ref.parentChildKey.isEmpty()
        ) {
            return false;
        }

        if (
                ref.parentPart.children == null
        ) {
            return false;
        }

        return ref.parentPart.children.get(
                ref.parentChildKey
        ) == ref.part;
    }

    /**
     * Flattens the parts that come loose when current is detached into standalone copies. A copy
     * is added for current when includeCurrent is true, and for every descendant reached through a
     * runtime key; each copy has its children emptied. Built-in children are walked but not
     * copied. Example: arm (runtime) → hand (built-in) → claw (runtime) yields copies of arm and
     * claw only.
     */
    public static void collectDetachedSocketSubtreeParts(
            ChimerifyPart current,
            boolean includeCurrent,
            List<ChimerifyPart> out
    ) {
        if (
                current == null ||
                        out == null
        ) {
            return;
        }

        if (includeCurrent) {
            ChimerifyPart standalone =
                    clonePart(
                            current
                    );

            if (standalone != null) {
                if (
                        standalone.children == null
                ) {
                    // Emptying the children keeps each copy a single part; the nested parts are
                    // added to the list separately.
                    standalone.children =
                            new LinkedHashMap<>();
                } else {
                    standalone.children.clear();
                }

                out.add(
                        standalone
                );
            }
        }

        if (
                current.children == null ||
                        current.children.isEmpty()
        ) {
            return;
        }

        for (
                Map.Entry<
                        String,
                        ChimerifyPart
                        > entry :
                current.children.entrySet()
        ) {
            String key =
                    entry.getKey();

            ChimerifyPart child =
                    entry.getValue();

            if (child == null) {
                continue;
            }

            // Whether a child starts a loose piece depends only on its own key. The recursion
            // still enters built-in children, so runtime grandchildren below them are found.
            boolean childConnectedBySocket =
                    isRuntimeAttachmentKey(
                            key
                    );

            collectDetachedSocketSubtreeParts(
                    child,
                    childConnectedBySocket,
                    out
            );
        }
    }

    /**
     * Edges inclusive: with previewX 10 and previewW 100, x from 10 to 110 counts, 101 columns in
     * total.
     */
    public static boolean isInPreviewArea(
            EditorState state,
            int mx,
            int my
    ) {
        return mx >=
                state.previewX
                &&
                mx
                        <=
                        state.previewX +
                                state.previewW
                &&
                my >=
                        state.previewY
                &&
                my
                        <=
                        state.previewY +
                                state.previewH;
    }

    public static boolean isInBagArea(
            EditorState state,
            int mx,
            int my
    ) {
        return mx >=
                state.listX
                &&
                mx
                        <=
                        state.listX +
                                state.listW
                &&
                my >=
                        state.listY
                &&
                my
                        <=
                        state.listY +
                                state.listH;
    }

    /**
     * Fixed 28 by 28 pixel square inset 8 pixels from the preview's top-left corner, edges
     * inclusive. It takes doubles, so raw mouse coordinates can be passed without rounding.
     */
    public static boolean isInBodyArea(
            EditorState state,
            double mx,
            double my
    ) {
        int sx =
                state.previewX + 8;

        int sy =
                state.previewY + 8;

        return mx >= sx
                &&
                mx <= sx + 28
                &&
                my >= sy
                &&
                my <= sy + 28;
    }

    /**
     * Panel to the right of the preview, starting 10 pixels past its right edge and 130 pixels
     * wide. The hit area is inset 6 pixels on each side and spans from 8 to 112 pixels below the
     * preview top. Example: previewX 20 and previewW 200 give x from 236 to 354.
     */
    public static boolean isInSelectedPreviewArea(
            EditorState state,
            int mx,
            int my
    ) {
        int infoX =
                state.previewX +
                        state.previewW +
                        10;

        int infoY =
                state.previewY;

        int infoW = 130;

        int left =
                infoX + 6;

        int top =
                infoY + 8;

        int right =
                infoX +
                        infoW -
                        6;

        int bottom =
                infoY + 112;

        return mx >= left &&
                mx <= right &&
                my >= top &&
                my <= bottom;
    }
}
