/*
 * Imports a legacy plugin's data folder into its module's folder once. The tree is copied to a
 * sibling folder first and then moved into place, so a failed copy never leaves a half-filled
 * module folder that would stop the next start from importing again.
 */
package world.our.minecraft.luckygame;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

final class LegacyMigration {
    private LegacyMigration() {
    }

    /**
     * Returns true only when source was a directory, target was absent and the copy was made.
     */
    static boolean importIfAbsent(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source) || Files.exists(target)) {
            return false;
        }
        Path staging = target.resolveSibling(target.getFileName() + ".importing");
        delete(staging);
        Files.createDirectories(target.getParent());
        try (Stream<Path> tree = Files.walk(source, FileVisitOption.FOLLOW_LINKS)) {
            for (Path path : tree.toList()) {
                Files.copy(path, staging.resolve(source.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
            try {
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(staging, target);
            }
        } catch (IOException failure) {
            delete(staging);
            throw failure;
        }
        return true;
    }

    private static void delete(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> tree = Files.walk(root)) {
            for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
