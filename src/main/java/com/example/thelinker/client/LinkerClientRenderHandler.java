/*
 * Draws the held linker's links on the client as animated tube ribbons between block faces, with
 * small cubes at the endpoints, previews for pending selections, hover outlines and rotating
 * filter icons. Link lists arrive through setVisualLinks and are cached per mode. Each client tick
 * checks whether the held stacks changed, swaps the cached list for the held mode into LINKS and
 * asks the server again, and it also re-requests every 20 ticks while a linker is held. At the
 * after-translucent-blocks stage, onRenderLevel merges link ends per node and spreads nodes that
 * share a face over a square grid. It then draws lines, node cubes, pending nodes, hover previews
 * and filter icons into one buffer source, which it flushes at the end. All state sits in static
 * fields shared by these handlers.
 */
package com.example.thelinker.client;

import com.example.thelinker.LinkGroup;
import com.example.thelinker.LinkerFilter;
import com.example.thelinker.LinkerItem;
import com.example.thelinker.LinkerMode;
import com.example.thelinker.TheLinker;
import com.example.thelinker.network.LinkerNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = TheLinker.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LinkerClientRenderHandler {
    /**
     * One white texture serves every ribbon and cube, so the per-vertex colour decides what each
     * quad looks like.
     */
    private static final ResourceLocation WHITE_CONCRETE_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    /**
     * Holds the last link list received for each mode, so switching modes can show links at once
     * before the server replies; clearClientState does not touch it.
     */
    private static final Map<LinkerMode, List<LinkerNetwork.VisualLink>> MODE_CACHE = new LinkedHashMap<>();
    /**
     * Snapshots of the two hand stacks from the previous check. They are copies, so a later change
     * to the live stack still fails ItemStack.matches and counts as a switch.
     */
    private static ItemStack lastMainHand = ItemStack.EMPTY;
    private static ItemStack lastOffHand = ItemStack.EMPTY;

    /**
     * Merged look of one node across every link that touches it: the source and target flags
     * record which roles it plays, and alpha comes from the most visible link.
     */
    private record NodeVisual(LinkerMode mode, boolean relay, boolean source, boolean target, float alpha) {
    }

    /**
     * Groups nodes by block and face only; the dimension can be left out because only nodes in the
     * current dimension are grouped.
     */
    private record FaceKey(BlockPos pos, Direction face) {
    }

    /**
     * Lets a link look up its reverse (same mode, ends swapped) in a hash set, so both curves of a
     * two-way pair can bow apart.
     */
    private record DirectedLink(LinkGroup.NodeKey source, LinkGroup.NodeKey target, LinkerMode mode) {
    }
    /**
     * The link list being shown; it is always replaced as a whole, never edited entry by entry.
     */
    private static final List<LinkerNetwork.VisualLink> LINKS = new ArrayList<>();
    /**
     * Role mask per node: bit 1 marks a source end, bit 2 a target end, and 3 marks both.
     */
    private static final Map<LinkGroup.NodeKey, Integer> ENDPOINTS = new LinkedHashMap<>();
    /**
     * Nodes picked but not linked yet, kept in insertion order; the value is true when the node
     * was picked as a relay.
     */
    private static final Map<LinkGroup.NodeKey, Boolean> PENDING_NODES = new LinkedHashMap<>();
    /**
     * First corner of a range selection, or null when no range is being drawn.
     */
    private static LinkGroup.NodeKey areaStart;
    private static int areaMode;
    /**
     * Mode last requested from the server. It stays null until a linker is held, which tells a
     * first pick-up apart from a real mode change.
     */
    private static LinkerMode requestedMode;
    /**
     * Counts END phases of client ticks; it drives the pulse and rotation animations, the filter
     * cycling and the request throttle.
     */
    private static long clientTick;
    private static long lastRequestTick;

    private LinkerClientRenderHandler() {
    }

    /**
     * Stores a copy of every reply in the cache but shows it only when it matches the mode of the
     * linker now held. A late reply for another mode, or a reply while no linker is held
     * (currentMode is null), therefore only fills the cache.
     */
    public static void setVisualLinks(LinkerMode mode, List<LinkerNetwork.VisualLink> links) {
        Minecraft minecraft = Minecraft.getInstance();
        // Replies that arrive with no level loaded are dropped and not even cached.
        if (minecraft.level == null) {
            return;
        }
        MODE_CACHE.put(mode, new ArrayList<>(links));
        if (currentMode() != mode) {
            return;
        }
        // Rebuilds the shown list and the endpoint masks from scratch, so links missing from the
        // new reply disappear.
        LINKS.clear();
        LINKS.addAll(links);
        ENDPOINTS.clear();
        for (LinkerNetwork.VisualLink link : links) {
            // merge keeps an existing mask and ORs in the new bit: a node that is the source of
            // one link and the target of another ends up as 1 | 2 = 3.
            ENDPOINTS.merge(link.source(), 1, (roles, ignored) -> roles | 1);
            ENDPOINTS.merge(link.target(), 2, (roles, ignored) -> roles | 2);
        }
    }

    /**
     * Runs every tick but acts only when either hand stack no longer matches its snapshot, so a
     * changed count or tag also counts as a switch. It then shows cached links for the held mode,
     * requests fresh ones and restarts the throttle timer.
     */
    private static void checkHeldLinkerSwitch() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        ItemStack main = minecraft.player.getMainHandItem();
        ItemStack off = minecraft.player.getOffhandItem();
        boolean mainChanged = !ItemStack.matches(main, lastMainHand);
        boolean offChanged = !ItemStack.matches(off, lastOffHand);
        if (mainChanged || offChanged) {
            lastMainHand = main.copy();
            lastOffHand = off.copy();
            // heldLinker prefers the main hand, so with a linker in each hand the main-hand mode
            // wins.
            ItemStack linker = heldLinker();
            if (!linker.isEmpty()) {
                LinkerMode mode = LinkerItem.getMode(linker);
                // This is false on the first pick-up because requestedMode is still null, so no
                // mode message appears then.
                boolean modeChanged = requestedMode != null && requestedMode != mode;
                requestedMode = mode;
                // With no cached list the links are cleared rather than kept, so links of the old
                // mode do not linger while the reply is pending.
                List<LinkerNetwork.VisualLink> cached = MODE_CACHE.get(mode);
                if (cached != null) {
                    LINKS.clear();
                    LINKS.addAll(cached);
                    ENDPOINTS.clear();
                    for (LinkerNetwork.VisualLink link : cached) {
                        ENDPOINTS.merge(link.source(), 1, (roles, ignored) -> roles | 1);
                        ENDPOINTS.merge(link.target(), 2, (roles, ignored) -> roles | 2);
                    }
                } else {
                    LINKS.clear();
                    ENDPOINTS.clear();
                }
                // Setting lastRequestTick here means the periodic request in onClientTick waits a
                // full 20 ticks after this one.
                LinkerNetwork.requestVisualLinks(mode);
                lastRequestTick = clientTick;
                if (modeChanged) {
                    // The true argument puts the message on the action bar instead of in chat.
                    minecraft.player.displayClientMessage(Component.translatable("item.laziness.mode_prefix")
                            .withStyle(ChatFormatting.WHITE)
                            .append(mode.displayName()), true);
                }
            } else {
                // With no linker in either hand, the links go and requestedMode resets, so the
                // next pick-up is treated as a first one with no message.
                LINKS.clear();
                ENDPOINTS.clear();
                requestedMode = null;
            }
        }
    }

    /**
     * Replaces the whole pending set. If a node is listed twice, the later entry's relay flag
     * wins; a null rangeStart means no range outline.
     */
    public static void setPendingSelection(List<LinkerNetwork.PendingNode> nodes, LinkGroup.NodeKey rangeStart, int rangeMode) {
        PENDING_NODES.clear();
        for (LinkerNetwork.PendingNode node : nodes) {
            PENDING_NODES.put(node.node(), node.relay());
        }
        areaStart = rangeStart;
        areaMode = rangeMode;
    }

    /**
     * Handles only the END phase, so clientTick rises exactly once per tick.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        clientTick++;
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving a world or dying to the menu wipes the shown state, so nothing from the old
        // level is drawn in the next one.
        if (minecraft.level == null || minecraft.player == null) {
            clearClientState();
            return;
        }
        // Check for held linker switch every tick
        checkHeldLinkerSwitch();
        // checkHeldLinkerSwitch runs first; when it just sent a request, the gap below is 0 and no
        // second request goes out in the same tick.
        ItemStack linker = heldLinker();
        if (linker.isEmpty()) {
            return;
        }
        LinkerMode mode = LinkerItem.getMode(linker);
        // Example: a request at tick 100 means the next periodic one goes out at tick 120.
        if (clientTick - lastRequestTick >= 20L) {
            LinkerNetwork.requestVisualLinks(mode);
            lastRequestTick = clientTick;
        }
    }

    /**
     * Draws everything for the held linker in passes. The first pass merges node visuals, then
     * same-face nodes are laid out on grids, links are drawn, then node cubes, pending nodes,
     * hover previews and filter icons. The merged centers and scales feed every later pass.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for many stages; only the after-translucent-blocks stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        ItemStack linker = heldLinker();
        if (linker.isEmpty()) {
            return;
        }
        LinkerMode mode = LinkerItem.getMode(linker);
        LinkerMode.Color sourceColor = mode.getSourceColor();

        // Translating by the negative camera position lets every helper below pass plain world
        // coordinates; the matching popPose comes after the flush.
        Vec3 camera = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Ribbons and cubes share this translucent buffer; it has to be fetched again after
        // another render type is requested from the same source.
        VertexConsumer concrete = buffers.getBuffer(RenderType.entityTranslucent(WHITE_CONCRETE_TEXTURE));
        Map<LinkGroup.NodeKey, NodeVisual> linkNodes = new LinkedHashMap<>();
        // Built before drawing so each link can check in constant time whether its reverse exists.
        Set<DirectedLink> directedLinks = new HashSet<>(LINKS.size());
        for (LinkerNetwork.VisualLink link : LINKS) {
            directedLinks.add(new DirectedLink(link.source(), link.target(), link.mode()));
        }

        // A link with only one end in this dimension still adds that local end, so its cube is
        // drawn.
        for (LinkerNetwork.VisualLink link : LINKS) {
            boolean srcInDim = isCurrentDimension(link.source(), minecraft);
            boolean dstInDim = isCurrentDimension(link.target(), minecraft);
            if (!srcInDim && !dstInDim) {
                continue;
            }
            // Links whose own mode is not the held mode are drawn faint (0.18 against 0.94).
            boolean active = link.mode() == mode;
            float alpha = active ? 0.94F : 0.18F;
            if (srcInDim) {
                linkNodes.merge(link.source(), new NodeVisual(link.mode(), link.sourceRelay(), true, false, alpha), LinkerClientRenderHandler::mergeNodeVisual);
            }
            if (dstInDim) {
                linkNodes.merge(link.target(), new NodeVisual(link.mode(), link.targetRelay(), false, true, alpha), LinkerClientRenderHandler::mergeNodeVisual);
            }
        }

        // Group nodes by face for grid-adaptive sizing
        Map<FaceKey, List<LinkGroup.NodeKey>> nodesPerFace = new LinkedHashMap<>();
        // linkNodes keeps the order of LINKS, so a node keeps the same grid slot as long as the
        // server sends links in the same order.
        for (LinkGroup.NodeKey node : linkNodes.keySet()) {
            nodesPerFace.computeIfAbsent(new FaceKey(node.pos(), node.face()), k -> new ArrayList<>()).add(node);
        }

        // Calculate grid-adaptive offset positions for each node
        Map<LinkGroup.NodeKey, Vec3> nodeCenterMap = new LinkedHashMap<>();
        Map<LinkGroup.NodeKey, Double> nodeScaleMap = new LinkedHashMap<>();
        for (Map.Entry<FaceKey, List<LinkGroup.NodeKey>> entry : nodesPerFace.entrySet()) {
            List<LinkGroup.NodeKey> nodesOnFace = entry.getValue();
            int count = nodesOnFace.size();
            // Example: 5 nodes on one face give ceil(sqrt(5)) = 3, a 3-by-3 grid with 5 slots
            // used, each node drawn at scale 1/3.
            int gridSize = (int) Math.ceil(Math.sqrt(count));
            
            for (int i = 0; i < count; i++) {
                LinkGroup.NodeKey node = nodesOnFace.get(i);
                Vec3 offsetPos = calculateGridPosition(node, i, gridSize);
                nodeCenterMap.put(node, offsetPos);
                nodeScaleMap.put(node, 1.0 / gridSize);
            }
        }

        // Process all links
        for (LinkerNetwork.VisualLink link : LINKS) {
            // Repeats the first pass's dimension and alpha tests so line visibility matches the
            // cubes.
            boolean srcInDim = isCurrentDimension(link.source(), minecraft);
            boolean dstInDim = isCurrentDimension(link.target(), minecraft);
            if (!srcInDim && !dstInDim) {
                continue;
            }
            boolean active = link.mode() == mode;
            float alpha = active ? 0.94F : 0.18F;

            // Both ends here give a full curve; with only one end here, a short fading stub is
            // drawn from that end instead.
            if (srcInDim && dstInDim) {
                Vec3 srcPos = nodeCenterMap.getOrDefault(link.source(), faceCenter(link.source()));
                Vec3 dstPos = nodeCenterMap.getOrDefault(link.target(), faceCenter(link.target()));
                // When the same-mode reverse link exists, both curves get a 0.25 side offset. The
                // side vector flips with the direction of travel, so the two curves bow to
                // opposite sides.
                boolean hasReverse = directedLinks.contains(new DirectedLink(link.target(), link.source(), link.mode()));
                double sideOffset = hasReverse ? 0.25 : 0.0;
                // Adding the partial tick moves the pulse smoothly between ticks instead of in
                // steps.
                drawAnimatedBezierLine(concrete, pose, link.source(), link.target(), srcPos, dstPos, link.mode().getSourceColor(), link.mode().getTargetColor(), link.mode().getLineColor(), clientTick + minecraft.getPartialTick(), alpha, sideOffset, true, camera, frustum);
            } else if (srcInDim) {
                Vec3 srcPos = nodeCenterMap.getOrDefault(link.source(), faceCenter(link.source()));
                drawDimensionFadeLine(concrete, pose, link.source(), srcPos, link.mode().getSourceColor(), alpha, frustum);
            } else {
                // Only the target is here, so the stub starts at the target and takes the target
                // colour.
                Vec3 dstPos = nodeCenterMap.getOrDefault(link.target(), faceCenter(link.target()));
                drawDimensionFadeLine(concrete, pose, link.target(), dstPos, link.mode().getTargetColor(), alpha, frustum);
            }
        }

        // Colour priority is relay first, then source, then target: a node that is both source and
        // target shows the source colour.
        for (Map.Entry<LinkGroup.NodeKey, NodeVisual> entry : linkNodes.entrySet()) {
            LinkGroup.NodeKey node = entry.getKey();
            NodeVisual visual = entry.getValue();
            boolean isRelay = visual.relay();
            LinkerMode.Color color;
            if (isRelay) {
                color = relayColor(visual.mode());
            } else if (visual.source()) {
                color = visual.mode().getSourceColor();
            } else {
                color = visual.mode().getTargetColor();
            }
            Vec3 center = nodeCenterMap.getOrDefault(node, faceCenter(node));
            double gridScale = nodeScaleMap.getOrDefault(node, 1.0);
            // Relay cubes are 0.65 the size of normal ones, and both shrink by the face's grid
            // scale.
            double baseScale = (isRelay ? 0.65 : 1.0) * gridScale;
            drawNodeCubeAt(concrete, pose, node, center, color.red(), color.green(), color.blue(), visual.alpha(), baseScale, frustum);
        }

        // Pending nodes and the hover preview are hidden while the GUI is hidden.
        if (!minecraft.options.hideGui) {
            for (Map.Entry<LinkGroup.NodeKey, Boolean> pending : PENDING_NODES.entrySet()) {
                LinkGroup.NodeKey pendingSource = pending.getKey();
                if (!isCurrentDimension(pendingSource, minecraft)) continue;
                // A pending node counts as a relay if it was picked as one or any shown link
                // already marks it as a relay.
                boolean isRelay = pending.getValue() || isRelayNode(pendingSource);
                // Pending cubes take their colours from the held mode, not from any link's mode.
                LinkerMode.Color color = isRelay ? relayColor(mode) : sourceColor;
                Vec3 center = nodeCenterMap.getOrDefault(pendingSource, faceCenter(pendingSource));
                double gridScale = nodeScaleMap.getOrDefault(pendingSource, 1.0);
                drawNodeCubeAt(concrete, pose, pendingSource, center, color.red(), color.green(), color.blue(), 0.58F, (isRelay ? 0.65 : 1.0) * gridScale, frustum);
            }
        }
        LinkGroup.NodeKey hoverNode = minecraft.options.hideGui ? null : LinkerClientInput.currentAimNode();
        if (hoverNode != null) {
            // Only when the crosshair hits nothing is the face that would be picked filled and
            // outlined.
            boolean aimingAtAir = minecraft.hitResult != null && minecraft.hitResult.getType() == HitResult.Type.MISS;
            if (aimingAtAir) {
                // Asking for the debug quad type moves the shared builder away from the ribbon
                // buffer, which is why that buffer is fetched again below.
                drawPlacementFaceFill(buffers.getBuffer(RenderType.debugQuads()), pose, hoverNode);
                drawBlockFaceOutline(pose, buffers, hoverNode);
            }
            // Both range corners must be in this dimension. The hovered block is outlined using
            // the start corner's face, and a box spans from the start block to the hovered block.
            if (areaStart != null && isCurrentDimension(areaStart, minecraft) && isCurrentDimension(hoverNode, minecraft)) {
                drawBlockFaceOutline(pose, buffers, new LinkGroup.NodeKey(hoverNode.dimension(), hoverNode.pos(), areaStart.face()));
                drawAreaOutline(pose, buffers, areaStart.pos(), hoverNode.pos());
            }
            // Asking for another render type turns the one shared builder to it, so the ribbon and
            // cube buffer is asked for again.
            concrete = buffers.getBuffer(RenderType.entityTranslucent(WHITE_CONCRETE_TEXTURE));
            // With nothing pending, a faint ghost cube sits at the plain face center with no grid
            // offset; holding Ctrl previews it as a relay.
            if (PENDING_NODES.isEmpty()) {
                boolean isRelayHover = Screen.hasControlDown();
                LinkerMode.Color hoverColor = isRelayHover ? relayColor(mode) : mode.getLineColor();
                Vec3 center = faceCenter(hoverNode);
                double scale = isRelayHover ? 0.65 : 1.0;
                drawNodeCubeAt(concrete, pose, hoverNode, center, hoverColor.red(), hoverColor.green(), hoverColor.blue(), 0.35F, scale, frustum);
            } else {
                // With nodes pending, the hovered node gets a preview cube, and a full-strength
                // line with no side offset runs from each pending node in this dimension to it.
                if (isCurrentDimension(hoverNode, minecraft)) {
                    boolean relayPreview = Screen.hasControlDown();
                    LinkerMode.Color previewColor = relayPreview ? relayColor(mode) : mode.getLineColor();
                    // The grid position is used when the hovered node already has links, so the
                    // preview lines end on its existing cube.
                    Vec3 hoveredCenter = nodeCenterMap.getOrDefault(hoverNode, faceCenter(hoverNode));
                    double gridScale = nodeScaleMap.getOrDefault(hoverNode, 1.0);
                    drawNodeCubeAt(concrete, pose, hoverNode, hoveredCenter, previewColor.red(), previewColor.green(), previewColor.blue(), 0.58F, (relayPreview ? 0.65 : 1.0) * gridScale, frustum);
                    for (Map.Entry<LinkGroup.NodeKey, Boolean> pending : PENDING_NODES.entrySet()) {
                        LinkGroup.NodeKey pendingSource = pending.getKey();
                        if (!isCurrentDimension(pendingSource, minecraft)) continue;
                        Vec3 srcPos = nodeCenterMap.getOrDefault(pendingSource, faceCenter(pendingSource));
                        boolean isSrcRelay = pending.getValue() || isRelayNode(pendingSource);
                        drawAnimatedBezierLine(concrete, pose, pendingSource, hoverNode, srcPos, hoveredCenter, isSrcRelay ? relayColor(mode) : sourceColor, previewColor, mode.getLineColor(), clientTick + minecraft.getPartialTick(), 0.94F, 0.0, true, camera, frustum);
                    }
                }
            }
        }

        // Render filter icons in front of nodes
        renderFilterDisplays(pose, buffers, minecraft, nodeCenterMap);

        // Flushes every buffer filled above, so this geometry is drawn now, while the camera
        // translation still applies to the frame.
        buffers.endBatch();
        pose.popPose();
    }

    // 计算网格布局中每个节点的精确世界坐标
    private static Vec3 calculateGridPosition(LinkGroup.NodeKey node, int index, int gridSize) {
        Vec3 baseCenter = faceCenter(node);
        
        // A face with a single node gives gridSize 1 and keeps the plain face center.
        if (gridSize <= 1) {
            return baseCenter; // 单个节点：居中显示
        }
        
        // 获取面的方向向量
        Direction face = node.face();
        Vec3 axisU, axisV;
        
        // Top and bottom faces span X and Z. Side faces use their clockwise horizontal direction
        // and world up, so both axes lie in the face plane; for a north face, clockwise is east,
        // giving (1,0,0).
        if (face.getAxis() == Direction.Axis.Y) {
            axisU = new Vec3(1, 0, 0);
            axisV = new Vec3(0, 0, 1);
        } else {
            axisU = Vec3.atLowerCornerOf(face.getClockWise().getNormal());
            axisV = new Vec3(0, 1, 0);
        }
        
        // Slots fill left to right, then the next row up: with gridSize 3, index 4 is row 1,
        // column 1.
        int row = index / gridSize;
        int col = index % gridSize;
        
        // 使用动态间距避免重叠
        double step = 0.7 / gridSize;
        // Example: gridSize 2 gives step 0.35 and start -0.175, so offsets are ±0.175. gridSize 3
        // gives step about 0.233 and offsets -0.233, 0 and 0.233, keeping the spread within 0.7 of
        // the one-block face.
        double startU = -step * (gridSize - 1) / 2.0;
        double startV = -step * (gridSize - 1) / 2.0;
        
        double offsetU = startU + col * step;
        double offsetV = startV + row * step;
        
        return baseCenter.add(axisU.scale(offsetU)).add(axisV.scale(offsetV));
    }

    /**
     * Shows filter icons only for links with both ends in this dimension. A node on several links
     * draws its icon once per link, at the same spot.
     */
    private static void renderFilterDisplays(PoseStack pose, MultiBufferSource buffers, Minecraft minecraft, Map<LinkGroup.NodeKey, Vec3> centerMap) {
        // The shown filter entry advances every 40 ticks.
        long cycle = clientTick / 40L;
        for (LinkerNetwork.VisualLink link : LINKS) {
            if (!isCurrentDimension(link.source(), minecraft) || !isCurrentDimension(link.target(), minecraft)) {
                continue;
            }
            renderFilter(link.source(), link.sourceFilter(), cycle, pose, buffers, minecraft, centerMap);
            renderFilter(link.target(), link.targetFilter(), cycle, pose, buffers, minecraft, centerMap);
        }
    }

    private static void renderFilter(LinkGroup.NodeKey node, LinkerNetwork.FilterSnapshot filter, long cycle, PoseStack pose, MultiBufferSource buffers, Minecraft minecraft, Map<LinkGroup.NodeKey, Vec3> centerMap) {
        // Nodes with no filter rule or an empty entry list get no icon.
        if (filter.rule() == LinkerFilter.Rule.NONE || filter.entries().isEmpty()) {
            return;
        }
        Vec3 nodeCenter = centerMap.getOrDefault(node, faceCenter(node));
        // The icon floats 0.2 blocks out from the node along the face normal.
        Vec3 displayPosition = nodeCenter.add(Vec3.atLowerCornerOf(node.face().getNormal()).scale(0.2));
        List<String> entries = filter.entries();
        // floorMod picks entries round-robin: with 3 entries and cycle 7, entry 1 is shown.
        String shownEntry = entries.get(Math.floorMod(cycle, entries.size()));
        ItemStack shown = filterIcon(shownEntry);
        if (shown.isEmpty()) {
            return;
        }
        pose.pushPose();
        pose.translate(displayPosition.x, displayPosition.y, displayPosition.z);
        // The angle runs from 0 to 718 degrees, two full turns every 360 ticks, so the reset to 0
        // at the wrap shows no jump.
        pose.mulPose(Axis.YP.rotationDegrees((clientTick % 360L) * 2.0F));
        pose.scale(0.3F, 0.3F, 0.3F);
        minecraft.getItemRenderer().renderStatic(shown, ItemDisplayContext.FIXED, 15728880, OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, 0);
        pose.popPose();
    }

    /**
     * Linear scan of LINKS: true if any link flags this node as a relay on the end where it
     * appears.
     */
    private static boolean isRelayNode(LinkGroup.NodeKey node) {
        for (LinkerNetwork.VisualLink link : LINKS) {
            if (link.source().equals(node) && link.sourceRelay()) return true;
            if (link.target().equals(node) && link.targetRelay()) return true;
        }
        return false;
    }

    /**
     * Averages source and target colours channel by channel: a red of 1.0 and 0.0 gives 0.5.
     */
    private static LinkerMode.Color relayColor(LinkerMode mode) {
        LinkerMode.Color source = mode.getSourceColor();
        LinkerMode.Color target = mode.getTargetColor();
        return new LinkerMode.Color((source.red() + target.red()) * 0.5F, (source.green() + target.green()) * 0.5F, (source.blue() + target.blue()) * 0.5F);
    }

    /**
     * Axis-aligned box around the given points; callers pass at least one point, since points[0]
     * is read first.
     */
    private static AABB bounds(Vec3... points) {
        double minX = points[0].x;
        double minY = points[0].y;
        double minZ = points[0].z;
        double maxX = minX;
        double maxY = minY;
        double maxZ = minZ;
        for (int i = 1; i < points.length; i++) {
            Vec3 point = points[i];
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Combines two visuals for the same node. Role and relay flags are ORed, alpha takes the
     * maximum, and the mode comes from the more visible side, with ties keeping the old one. A
     * node on both an active and a faint link therefore shows the active mode's colours.
     */
    private static NodeVisual mergeNodeVisual(NodeVisual old, NodeVisual value) {
        float maxAlpha = Math.max(old.alpha(), value.alpha());
        LinkerMode mode = old.alpha() >= value.alpha() ? old.mode() : value.mode();
        return new NodeVisual(mode, old.relay() || value.relay(), old.source() || value.source(), old.target() || value.target(), maxAlpha);
    }

    /**
     * Draws a cubic Bezier tube from one face to another. Its colour blends source to middle to
     * target, and a white pulse runs along it every 48 ticks. The cross-section axis is carried
     * from segment to segment by transportFrameAxis, so the square tube does not twist suddenly.
     */
    private static void drawAnimatedBezierLine(VertexConsumer ribbon, PoseStack pose, LinkGroup.NodeKey srcNode, LinkGroup.NodeKey dstNode, Vec3 from, Vec3 to, LinkerMode.Color source, LinkerMode.Color target, LinkerMode.Color middle, double tick, float alpha, double curveOffset, boolean liftUp, Vec3 camera, Frustum frustum) {
        Vec3 dir = to.subtract(from);
        double dist = dir.length();
        // Coincident ends would give a zero direction, so nothing is drawn.
        if (dist < 0.0001) return;
        Vec3 norm = dir.normalize();
        // Near-vertical links switch the helper vector to X, because crossing with a parallel up
        // vector would give zero.
        Vec3 baseUp = Math.abs(norm.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = norm.cross(baseUp).normalize();
        Vec3 srcNormal = Vec3.atLowerCornerOf(srcNode.face().getNormal()).normalize();
        Vec3 dstNormal = Vec3.atLowerCornerOf(dstNode.face().getNormal()).normalize();
        // Control points stand out from each face by max(0.3, dist × 0.25): a link 8 blocks long
        // leaves each face 2 blocks out.
        double strength = liftUp ? Math.max(0.3, dist * 0.25) : 0.2;
        // The side offset is dist × curveOffset × 0.5, so an 8-block two-way link bows 1 block
        // sideways.
        Vec3 p1 = from.add(srcNormal.scale(strength)).add(side.scale(dist * curveOffset * 0.5));
        Vec3 p2 = to.add(dstNormal.scale(strength)).add(side.scale(dist * curveOffset * 0.5));
        // A Bezier curve stays inside the hull of its control points, so this box around all four
        // bounds the whole curve for culling.
        AABB curveBounds = bounds(from, p1, p2, to).inflate(0.12);
        if (!frustum.isVisible(curveBounds)) {
            return;
        }
        // The pulse position along the curve, 0 to 1; tick here is never negative, so the guard
        // below rarely fires.
        double phase = (tick % 48) / 48.0;
        if (phase < 0) phase += 1.0;
        double cameraDistance = Math.sqrt(camera.distanceToSqr(from));
        double pixelBias = Math.max(1.0, cameraDistance * 0.12);
        // Farther curves get fewer segments, clamped to 6 through 96. Example: dist 8 with the
        // camera 25 away gives bias 3 and ceil(64 / 1.732) = 37 segments.
        int segments = Math.max(6, Math.min(96, (int) Math.ceil(dist * 8.0 / Math.sqrt(pixelBias))));
        Vec3 prevPos = from;
        // The starting axis is any direction perpendicular to the first tangent; each later axis
        // is derived from it.
        Vec3 prevTangent = cubicBezierTangent(from, p1, p2, to, 0).normalize();
        Vec3 prevReference = Math.abs(prevTangent.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 prevAxis = prevTangent.cross(prevReference).normalize();
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 currentPos = getCubicBezierPoint(from, p1, p2, to, t);
            // Colour is sampled at the middle of each segment, so the first segment's colour is at
            // t = 0.5 / segments.
            double midPoint = t - 0.5 / segments;
            // The gradient restarts at the half-way point: the first half blends source into
            // middle and the second blends middle into target.
            double gradient = midPoint < 0.5 ? midPoint * 2.0 : (midPoint - 0.5) * 2.0;
            float baseRed = midPoint < 0.5 ? lerp(source.red(), middle.red(), gradient) : lerp(middle.red(), target.red(), gradient);
            float baseGreen = midPoint < 0.5 ? lerp(source.green(), middle.green(), gradient) : lerp(middle.green(), target.green(), gradient);
            float baseBlue = midPoint < 0.5 ? lerp(source.blue(), middle.blue(), gradient) : lerp(middle.blue(), target.blue(), gradient);
            // Distance to the pulse measured around the loop: phase 0.98 and midPoint 0.02 give
            // 0.04, not 0.96.
            double dt = Math.abs(midPoint - phase);
            dt = Math.min(dt, 1.0 - dt);
            // Linear falloff over 0.12 of the curve: dt 0.06 gives energy 0.5, which moves the
            // colour 45% of the way to white.
            float energy = (float) Math.max(0.0, 1.0 - dt / 0.12);
            float red = lerp(baseRed, 1.0F, energy * 0.9F);
            float green = lerp(baseGreen, 1.0F, energy * 0.9F);
            float blue = lerp(baseBlue, 1.0F, energy * 0.9F);
            Vec3 currentTangent = cubicBezierTangent(from, p1, p2, to, t).normalize();
            // Rotating the previous axis, rather than building a fresh one per segment, keeps
            // adjacent sections aligned where they join.
            Vec3 currentAxis = transportFrameAxis(prevAxis, prevTangent, currentTangent);
            // A half-size of 0.035 makes a square tube 0.07 blocks across.
            drawTaperedRibbonSegment(ribbon, pose, prevPos, currentPos, prevTangent, currentTangent, prevAxis, currentAxis, 0.035, alpha, red, green, blue);
            prevPos = currentPos;
            prevTangent = currentTangent;
            prevAxis = currentAxis;
        }
    }

    /**
     * Rotates the axis by the rotation that takes the old tangent onto the new one (Rodrigues'
     * formula), then removes any leftover component along the new tangent. Parallel tangents leave
     * the axis unchanged.
     */
    private static Vec3 transportFrameAxis(Vec3 axis, Vec3 fromTangent, Vec3 toTangent) {
        Vec3 t0 = fromTangent.normalize();
        Vec3 t1 = toTangent.normalize();
        Vec3 rotationAxis = t0.cross(t1);
        double sinTheta = rotationAxis.length();
        double cosTheta = Math.max(-1.0, Math.min(1.0, t0.dot(t1)));
        Vec3 transported = axis;
        // Near-parallel or opposite tangents give a near-zero sine, and the rotation is skipped;
        // the projection below still keeps the axis perpendicular.
        if (sinTheta > 1.0e-8) {
            Vec3 unitAxis = rotationAxis.scale(1.0 / sinTheta);
            transported = axis.scale(cosTheta)
                    .add(unitAxis.cross(axis).scale(sinTheta))
                    .add(unitAxis.scale(unitAxis.dot(axis) * (1.0 - cosTheta)));
        }
        // Projecting out the tangent component stops rounding drift building up over many
        // segments.
        Vec3 aligned = transported.subtract(t1.scale(transported.dot(t1)));
        // If the axis collapses onto the tangent, a fresh perpendicular is built from a helper
        // vector.
        if (aligned.lengthSqr() < 1.0e-8) {
            Vec3 helper = Math.abs(t1.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            aligned = t1.cross(helper);
        }
        return aligned.normalize();
    }

    /**
     * Derivative of the cubic Bezier. At t = 0 it equals 3(p1 − p0), so the curve leaves along the
     * source face normal plus any side offset.
     */
    private static Vec3 cubicBezierTangent(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double oneMinus = 1.0 - t;
        Vec3 first = p1.subtract(p0).scale(3.0 * oneMinus * oneMinus);
        Vec3 second = p2.subtract(p1).scale(6.0 * oneMinus * t);
        Vec3 third = p3.subtract(p2).scale(3.0 * t * t);
        return first.add(second).add(third);
    }

    /**
     * Joins two square cross-sections with four side quads and no end caps. Consecutive segments
     * share sections, so the tube looks continuous.
     */
    private static void drawTaperedRibbonSegment(VertexConsumer ribbon, PoseStack pose, Vec3 from, Vec3 to, Vec3 fromTangent, Vec3 toTangent, Vec3 fromAxis, Vec3 toAxis, double width, float alpha, float red, float green, float blue) {
        // Segments with no length are skipped, since their face normals would be zero.
        if (to.subtract(from).lengthSqr() < 1.0e-8) return;
        Vec3[] fromSection = ribbonCrossSection(from, fromTangent, fromAxis, width);
        Vec3[] toSection = ribbonCrossSection(to, toTangent, toAxis, width);
        // Each side joins corner i and corner i + 1 of both sections; its normal comes from the
        // quad's own edges.
        for (int side = 0; side < 4; side++) {
            Vec3 startCorner = fromSection[side];
            Vec3 startNext = fromSection[(side + 1) % 4];
            Vec3 endNext = toSection[(side + 1) % 4];
            Vec3 endCorner = toSection[side];
            Vec3 face = startNext.subtract(startCorner).cross(endCorner.subtract(startCorner)).normalize();
            emitQuad(ribbon, pose, startCorner, startNext, endNext, endCorner, red, green, blue, alpha, face);
        }
    }

    /**
     * Returns the four corners, in order around the square, of a cross-section centered on the
     * curve.
     */
    private static Vec3[] ribbonCrossSection(Vec3 center, Vec3 tangent, Vec3 transportedAxis, double halfSize) {
        // A zero tangent falls back to world up, so normalising never divides by zero.
        Vec3 direction = tangent.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : tangent.normalize();
        // The transported axis is made perpendicular to the tangent again before scaling, so the
        // section lies flat across the tube.
        Vec3 u = transportedAxis.subtract(direction.scale(transportedAxis.dot(direction))).normalize().scale(halfSize);
        Vec3 v = direction.cross(u).normalize().scale(halfSize);
        return new Vec3[]{
                center.subtract(u).subtract(v),
                center.add(u).subtract(v),
                center.add(u).add(v),
                center.subtract(u).add(v)
        };
    }

    /**
     * Bernstein form of the cubic Bezier: t = 0 gives p0 and t = 1 gives p3 exactly.
     */
    private static Vec3 getCubicBezierPoint(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double oneMinus = 1.0 - t;
        double tSquared = t * t;
        double oneMinusSquared = oneMinus * oneMinus;
        double oneMinusCubed = oneMinusSquared * oneMinus;
        double tCubed = tSquared * t;
        return p0.scale(oneMinusCubed).add(p1.scale(3 * oneMinusSquared * t)).add(p2.scale(3 * oneMinus * tSquared)).add(p3.scale(tCubed));
    }

    /**
     * Marks a link whose other end is in another dimension with a 0.8-block stub along the face
     * normal that fades out.
     */
    private static void drawDimensionFadeLine(VertexConsumer ribbon, PoseStack pose, LinkGroup.NodeKey node, Vec3 center, LinkerMode.Color color, float alpha, Frustum frustum) {
        Vec3 norm = Vec3.atLowerCornerOf(node.face().getNormal()).normalize();
        double lineLength = 0.8;
        Vec3 endPos = center.add(norm.scale(lineLength));
        AABB fadeBounds = bounds(center, endPos).inflate(0.12);
        if (!frustum.isVisible(fadeBounds)) {
            return;
        }
        Vec3 delta = endPos.subtract(center);
        // Alpha falls linearly per segment: with alpha 0.94, segment 1 gets 0.94 × 15/16 ≈ 0.88
        // and the last segment gets 0.
        int segments = 16;
        Vec3 prevPos = center;
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 currentPos = center.add(delta.scale(t));
            float segAlpha = (float)(alpha * (1.0 - t));
            Vec3 segDelta = currentPos.subtract(prevPos);
            drawRibbonSegment(ribbon, pose, prevPos, segDelta, 0, 1, 0.035, segAlpha, color.red(), color.green(), color.blue());
            prevPos = currentPos;
        }
    }

    /**
     * Straight square tube from origin + delta × start to origin + delta × end; nothing is drawn
     * when end ≤ start. Its cross-section comes from a fixed helper vector, not a transported
     * frame.
     */
    private static void drawRibbonSegment(VertexConsumer ribbon, PoseStack pose, Vec3 origin, Vec3 delta, double start, double end, double radius, float alpha, float red, float green, float blue) {
        if (end <= start) {
            return;
        }
        Vec3 fromPoint = origin.add(delta.scale(start));
        Vec3 toPoint = origin.add(delta.scale(end));
        Vec3 axis = toPoint.subtract(fromPoint).normalize();
        // For near-vertical segments the helper switches to X, so the cross product below is not
        // zero.
        Vec3 side = Math.abs(axis.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = axis.cross(side).normalize().scale(radius);
        Vec3 v = axis.cross(u).normalize().scale(radius);
        Vec3[] base = new Vec3[]{
                fromPoint.subtract(u).subtract(v),
                fromPoint.add(u).subtract(v),
                fromPoint.add(u).add(v),
                fromPoint.subtract(u).add(v)
        };
        Vec3[] tip = new Vec3[]{
                toPoint.subtract(u).subtract(v),
                toPoint.add(u).subtract(v),
                toPoint.add(u).add(v),
                toPoint.subtract(u).add(v)
        };
        for (int i = 0; i < 4; i++) {
            Vec3 face = base[(i + 1) % 4].subtract(base[i]).cross(tip[i].subtract(base[i])).normalize();
            emitQuad(ribbon, pose, base[i], base[(i + 1) % 4], tip[(i + 1) % 4], tip[i], red, green, blue, alpha, face);
        }
    }

    /**
     * The UVs 0 to 1 stretch the whole white texture over each quad, so only the vertex colour
     * shows.
     */
    private static void emitQuad(VertexConsumer consumer, PoseStack pose, Vec3 first, Vec3 second, Vec3 third, Vec3 fourth, float red, float green, float blue, float alpha, Vec3 normal) {
        emitTranslucentVertex(consumer, pose, first, red, green, blue, alpha, normal, 0, 0);
        emitTranslucentVertex(consumer, pose, second, red, green, blue, alpha, normal, 1, 0);
        emitTranslucentVertex(consumer, pose, third, red, green, blue, alpha, normal, 1, 1);
        emitTranslucentVertex(consumer, pose, fourth, red, green, blue, alpha, normal, 0, 1);
    }

    /**
     * Draws a small cube aligned to the face normal, 2 × 0.085 × scale on each side: 0.17 blocks
     * at scale 1, and about 0.037 for a relay on a 3-by-3 grid.
     */
    private static void drawNodeCubeAt(VertexConsumer consumer, PoseStack pose, LinkGroup.NodeKey node, Vec3 center, float red, float green, float blue, float alpha, double scale, Frustum frustum) {
        // The culling box is 0.4 × scale on each side, wider than the cube itself.
        if (!frustum.isVisible(AABB.ofSize(center, 0.4 * scale, 0.4 * scale, 0.4 * scale))) {
            return;
        }
        Vec3 norm = Vec3.atLowerCornerOf(node.face().getNormal()).normalize();
        Vec3 side = Math.abs(norm.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        double halfSize = 0.085 * scale;
        Vec3 u = norm.cross(side).normalize().scale(halfSize);
        Vec3 v = norm.cross(u).normalize().scale(halfSize);
        Vec3 normalOffset = norm.scale(halfSize);
        Vec3[] near = new Vec3[]{
                center.subtract(u).subtract(v).subtract(normalOffset),
                center.add(u).subtract(v).subtract(normalOffset),
                center.add(u).add(v).subtract(normalOffset),
                center.subtract(u).add(v).subtract(normalOffset)
        };
        Vec3[] far = new Vec3[]{
                center.subtract(u).subtract(v).add(normalOffset),
                center.add(u).subtract(v).add(normalOffset),
                center.add(u).add(v).add(normalOffset),
                center.subtract(u).add(v).add(normalOffset)
        };
        // The near face gets the normal −norm and the far face +norm; the far corners are listed
        // in reverse, so their winding runs the other way.
        emitQuad(consumer, pose, near[0], near[1], near[2], near[3], red, green, blue, alpha, norm.scale(-1));
        emitQuad(consumer, pose, far[3], far[2], far[1], far[0], red, green, blue, alpha, norm);
        for (int i = 0; i < 4; i++) {
            Vec3 face = near[(i + 1) % 4].subtract(near[i]).cross(far[i].subtract(near[i])).normalize();
            emitQuad(consumer, pose, near[i], near[(i + 1) % 4], far[(i + 1) % 4], far[i], red, green, blue, alpha, face);
        }
    }

    /**
     * amount is not clamped; callers keep it between 0 and 1.
     */
    private static float lerp(float from, float to, double amount) {
        return (float) (from + (to - from) * amount);
    }

    /**
     * Writes one vertex of the entity format in the order it needs: position, colour, texture uv,
     * overlay, light, then normal, with position and normal transformed by the current pose.
     */
    private static void emitTranslucentVertex(VertexConsumer consumer, PoseStack pose, Vec3 pos, float red, float green, float blue, float alpha, Vec3 normal, float u, float v) {
        consumer.vertex(pose.last().pose(), (float) pos.x, (float) pos.y, (float) pos.z)
                .color(red, green, blue, alpha)
                .uv(u, v)
                .overlayCoords(OverlayTexture.NO_OVERLAY)
                .uv2(15728880)
                .normal(pose.last().normal(), (float) normal.x, (float) normal.y, (float) normal.z)
                .endVertex();
    }

    /**
     * Maps a filter entry to an icon. "item:" ids become that item, and an unknown id resolves to
     * air and so gives no icon. "fluid:" ids ending in :lava or :water become the matching bucket
     * and any other fluid an empty bucket. Any other prefix gives no icon.
     */
    private static ItemStack filterIcon(String entry) {
        if (entry.startsWith("item:")) {
            ResourceLocation id = ResourceLocation.tryParse(entry.substring("item:".length()));
            if (id != null) {
                Item item = BuiltInRegistries.ITEM.get(id);
                // An id that is not registered resolves to air in the item registry, and that is
                // treated as no icon.
                return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
            }
        }
        if (entry.startsWith("fluid:")) {
            String fluid = entry.substring("fluid:".length());
            if (fluid.endsWith(":lava")) {
                return new ItemStack(Items.LAVA_BUCKET);
            }
            if (fluid.endsWith(":water")) {
                return new ItemStack(Items.WATER_BUCKET);
            }
            return new ItemStack(Items.BUCKET);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Block center plus half a block along the normal, which lands on the face itself: block
     * (0,64,0) with face up gives (0.5,65,0.5).
     */
    private static Vec3 faceCenter(LinkGroup.NodeKey node) {
        return node.pos().getCenter().add(Vec3.atLowerCornerOf(node.face().getNormal()).scale(0.5));
    }

    /**
     * Needs minecraft.level to be set; every caller checks for that before drawing.
     */
    private static boolean isCurrentDimension(LinkGroup.NodeKey node, Minecraft minecraft) {
        return minecraft.level.dimension().location().equals(node.dimension());
    }

    /**
     * Returns the live held stack, not a copy; the main hand is checked before the off hand.
     */
    private static ItemStack heldLinker() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        if (minecraft.player.getMainHandItem().getItem() == TheLinker.LINKER.get()) {
            return minecraft.player.getMainHandItem();
        }
        if (minecraft.player.getOffhandItem().getItem() == TheLinker.LINKER.get()) {
            return minecraft.player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }


    /**
     * Returns the crosshair hit only when it is a BlockHitResult; any other hit gives null.
     */
    private static BlockHitResult currentBlockHit() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.hitResult instanceof BlockHitResult blockHit ? blockHit : null;
    }

    /**
     * null when no linker is held, so setVisualLinks then shows no reply and only caches it.
     */
    private static LinkerMode currentMode() {
        ItemStack stack = heldLinker();
        return stack.isEmpty() ? null : LinkerItem.getMode(stack);
    }

    /**
     * Resets shown and pending state. MODE_CACHE, the hand snapshots and clientTick are kept.
     */
    private static void clearClientState() {
        LINKS.clear();
        ENDPOINTS.clear();
        PENDING_NODES.clear();
        areaStart = null;
        areaMode = 0;
        requestedMode = null;
        lastRequestTick = 0L;
    }

    /**
     * Outlines the whole range of blocks between two corners, both included; the +1 reaches the
     * far side of the max block. Example: (0,64,0) and (2,64,3) give a box from 0,64,0 to 3,65,4.
     */
    private static void drawAreaOutline(PoseStack pose, MultiBufferSource buffers, BlockPos first, BlockPos second) {
        int minX = Math.min(first.getX(), second.getX());
        int minY = Math.min(first.getY(), second.getY());
        int minZ = Math.min(first.getZ(), second.getZ());
        int maxX = Math.max(first.getX(), second.getX()) + 1;
        int maxY = Math.max(first.getY(), second.getY()) + 1;
        int maxZ = Math.max(first.getZ(), second.getZ()) + 1;
        // The small inflation keeps the lines just outside the block faces they sit on.
        AABB bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.002);
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), bounds, 1.0F, 1.0F, 1.0F, 0.95F);
    }

    /**
     * Outlines the whole block, then draws the inset square of the chosen face in the same line
     * buffer.
     */
    private static void drawBlockFaceOutline(PoseStack pose, MultiBufferSource buffers, LinkGroup.NodeKey node) {
        BlockPos pos = node.pos();
        AABB blockBounds = new AABB(pos).inflate(0.002);
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        LevelRenderer.renderLineBox(pose, lines, blockBounds, 1.0F, 1.0F, 1.0F, 0.95F);
        // Each edge joins corner i to corner i + 1, and the last one wraps back to corner 0.
        Vec3[] corners = placementFaceCorners(node);
        Vec3 normal = Vec3.atLowerCornerOf(node.face().getNormal());
        for (int index = 0; index < corners.length; index++) {
            emitOutlineLine(lines, pose, corners[index], corners[(index + 1) % corners.length], normal);
        }
    }

    /**
     * Fills the chosen face with a translucent white square in the debug quad buffer, which takes
     * only position and colour.
     */
    private static void drawPlacementFaceFill(VertexConsumer faces, PoseStack pose, LinkGroup.NodeKey node) {
        Vec3[] corners = placementFaceCorners(node);
        Vec3 normal = Vec3.atLowerCornerOf(node.face().getNormal());
        // If the corners wind against the face normal, swapping corners 1 and 3 reverses the
        // order. For an up face, the edges +X then +X+Z give a downward cross product, so that
        // face is swapped.
        if (corners[1].subtract(corners[0]).cross(corners[2].subtract(corners[0])).dot(normal) < 0) {
            Vec3 swap = corners[1];
            corners[1] = corners[3];
            corners[3] = swap;
        }
        for (Vec3 corner : corners) {
            faces.vertex(pose.last().pose(), (float) corner.x, (float) corner.y, (float) corner.z)
                    .color(1.0F, 1.0F, 1.0F, 0.32F)
                    .endVertex();
        }
    }

    /**
     * Corners of a 0.96-wide square centered 0.502 out from the block center, just past the face,
     * listed in order around the square.
     */
    private static Vec3[] placementFaceCorners(LinkGroup.NodeKey node) {
        BlockPos pos = node.pos();
        Direction face = node.face();
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
        Vec3 center = pos.getCenter().add(normal.scale(0.502));
        // X faces span Z, while Y and Z faces use X as their first axis; only Y faces use Z as the
        // second axis, all others use world up.
        Vec3 axisU = face.getAxis() == Direction.Axis.Y
                ? new Vec3(1, 0, 0)
                : face.getAxis() == Direction.Axis.X
                ? new Vec3(0, 0, 1)
                : new Vec3(1, 0, 0);
        Vec3 axisV = face.getAxis() == Direction.Axis.Y
                ? new Vec3(0, 0, 1)
                : new Vec3(0, 1, 0);
        return new Vec3[]{
                center.subtract(axisU.scale(0.48)).subtract(axisV.scale(0.48)),
                center.add(axisU.scale(0.48)).subtract(axisV.scale(0.48)),
                center.add(axisU.scale(0.48)).add(axisV.scale(0.48)),
                center.subtract(axisU.scale(0.48)).add(axisV.scale(0.48))
        };
    }

    /**
     * Each edge is two vertices in the lines buffer, both carrying the face normal.
     */
    private static void emitOutlineLine(VertexConsumer lines, PoseStack pose, Vec3 start, Vec3 end, Vec3 normal) {
        emitOutlineVertex(lines, pose, start, normal);
        emitOutlineVertex(lines, pose, end, normal);
    }

    /**
     * Line vertices need only position, colour and normal; all edges share the same near-opaque
     * white.
     */
    private static void emitOutlineVertex(VertexConsumer lines, PoseStack pose, Vec3 point, Vec3 normal) {
        lines.vertex(pose.last().pose(), (float) point.x, (float) point.y, (float) point.z)
                .color(1.0F, 1.0F, 1.0F, 0.95F)
                .normal(pose.last().normal(), (float) normal.x, (float) normal.y, (float) normal.z)
                .endVertex();
    }
}
