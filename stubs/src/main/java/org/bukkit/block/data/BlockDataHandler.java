// Part of the stand-in for the Paper server: block data as one dynamic proxy over a property map.
package org.bukkit.block.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.Switch;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.block.structure.StructureRotation;

/** Getters and setters map to properties by name: getFacing/setFacing is "facing", isOpen/setOpen is "open". */
public final class BlockDataHandler implements InvocationHandler {
    private static final List<BlockFace> TURN = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    private final Material material;
    private final Class<?>[] kinds;
    private final Map<String, Object> properties;

    private BlockDataHandler(Material material, Class<?>[] kinds, Map<String, Object> properties) {
        this.material = material;
        this.kinds = kinds;
        this.properties = properties;
    }

    /** Fresh data of the kind that fits the material, with default properties. */
    public static BlockData create(Material material) {
        String name = material.name();
        Map<String, Object> p = new TreeMap<>();
        List<Class<?>> kinds = new ArrayList<>();
        if (name.endsWith("_STAIRS")) {
            kinds.add(Stairs.class);
            p.putAll(Map.of("facing", BlockFace.NORTH, "half", Bisected.Half.BOTTOM, "shape", Stairs.Shape.STRAIGHT, "waterlogged", false));
        } else if (name.endsWith("_TRAPDOOR")) {
            kinds.add(TrapDoor.class);
            p.putAll(Map.of("facing", BlockFace.NORTH, "half", Bisected.Half.BOTTOM, "open", false, "waterlogged", false));
        } else if (name.endsWith("_DOOR")) {
            kinds.add(Door.class);
            p.putAll(Map.of("facing", BlockFace.NORTH, "half", Bisected.Half.BOTTOM, "hinge", Door.Hinge.LEFT, "open", false));
        } else if (name.endsWith("_BED")) {
            kinds.add(Bed.class);
            p.putAll(Map.of("facing", BlockFace.NORTH, "part", Bed.Part.FOOT));
        } else if (material == Material.LEVER) {
            kinds.add(Switch.class);
            p.putAll(Map.of("facing", BlockFace.NORTH, "attachedFace", FaceAttachable.AttachedFace.WALL, "powered", false));
        } else if (material == Material.LANTERN) {
            kinds.add(Lantern.class);
            p.putAll(Map.of("hanging", false, "waterlogged", false));
        } else if (name.endsWith("_LOG") || name.endsWith("_WOOD")) {
            kinds.add(Orientable.class);
            p.put("axis", Axis.Y);
        } else if (name.endsWith("_FENCE") || name.endsWith("_PANE")) {
            kinds.addAll(List.of(MultipleFacing.class, Waterlogged.class));
            p.putAll(Map.of("faces", EnumSet.noneOf(BlockFace.class), "waterlogged", false));
        } else if (material == Material.WATER || material == Material.LAVA || material == Material.WATER_CAULDRON) {
            kinds.add(Levelled.class);
            // A water cauldron starts at level 0 in this stub, while in Minecraft its level runs
            // from 1 to 3 and a fresh one is at 1.
            p.put("level", 0);
        } else if (name.endsWith("_SLAB")) {
            kinds.add(Waterlogged.class);
            p.put("waterlogged", false);
        } else if (material == Material.BARREL || material == Material.SMOKER || material == Material.DISPENSER) {
            kinds.add(Directional.class);
            p.put("facing", BlockFace.NORTH);
        } else {
            // Any material not matched above gets plain BlockData with no properties in this stub,
            // even where Paper gives a specific type, such as a chest, which is Directional there.
            kinds.add(BlockData.class);
        }
        return proxy(new BlockDataHandler(material, kinds.toArray(Class<?>[]::new), p));
    }

    private static BlockData proxy(BlockDataHandler handler) {
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(), handler.kinds, handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object self, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "getMaterial": return material;
            case "clone": return copy();
            case "rotate": rotate((StructureRotation) args[0]); return null;
            case "getMaximumLevel": return material == Material.WATER_CAULDRON ? 3 : 15;
            case "setFace":
                Set<BlockFace> faces = (Set<BlockFace>) properties.get("faces");
                if ((Boolean) args[1]) faces.add((BlockFace) args[0]); else faces.remove(args[0]);
                return null;
            case "equals": return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                    && Proxy.getInvocationHandler(args[0]) instanceof BlockDataHandler other
                    && other.material == material && other.properties.equals(properties);
            case "hashCode": return material.hashCode() * 31 + properties.hashCode();
            case "toString": return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + properties;
            default:
        }
        String property = property(name);
        // Any setter stores its argument as given, null or out of range included, where Paper
        // rejects with IllegalArgumentException a value the block cannot take.
        if (name.startsWith("set")) {
            properties.put(property, args[0]);
            return null;
        }
        return properties.get(property);
    }

    private static String property(String method) {
        String bare = method.substring(method.startsWith("is") ? 2 : 3);
        return Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
    }

    @SuppressWarnings("unchecked")
    private BlockData copy() {
        Map<String, Object> copied = new TreeMap<>(properties);
        copied.computeIfPresent("faces", (key, faces) -> EnumSet.copyOf((Set<BlockFace>) faces));
        return proxy(new BlockDataHandler(material, kinds, copied));
    }

    @SuppressWarnings("unchecked")
    private void rotate(StructureRotation rotation) {
        int turns = rotation.ordinal();
        properties.computeIfPresent("facing", (key, face) -> turn((BlockFace) face, turns));
        properties.computeIfPresent("axis", (key, axis) -> turns % 2 == 0 || axis == Axis.Y ? axis : axis == Axis.X ? Axis.Z : Axis.X);
        properties.computeIfPresent("faces", (key, faces) -> {
            Set<BlockFace> turned = EnumSet.noneOf(BlockFace.class);
            ((Set<BlockFace>) faces).forEach(face -> turned.add(turn(face, turns)));
            return turned;
        });
    }

    private static BlockFace turn(BlockFace face, int clockwiseTurns) {
        int index = TURN.indexOf(face);
        return index < 0 ? face : TURN.get((index + clockwiseTurns) % 4);
    }
}
