/*
 * Stores each backpack as one binary file: magic, version, UUID, a slot count of 100, then a
 * length and bytes for each slot, followed by a SHA-256 of everything before it. Loading checks
 * the size, the hash, the header, and every length before trusting the data. Writes build the
 * whole file in memory, write it to a temporary file in the same directory, force it to disk, and
 * atomically move it over the target. A crash therefore leaves either the old file or the new one.
 */
package world.our.minecraft.backpacks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

/** Crash-safe binary file store for settled backpack contents. */
public final class BackpackStore {
	private static final int MAGIC = 0x5742504B; //WBPK
	private static final int VERSION = 1;
	/**
	 * Limits of 1 MiB for one slot and 32 MiB for the whole file.
	 */
	private static final int MAX_SLOT_BYTES = 1 << 20;
	private static final int MAX_FILE_BYTES = 1 << 25;

	private final Path directory;

	public BackpackStore(Path directory) throws IOException {
		this.directory = directory;
		Files.createDirectories(directory);
	}

	public void create(UUID id) throws IOException {
		// Refuses an existing id, and the move below without REPLACE_EXISTING fails too if the
		// file appears meanwhile.
		if (Files.exists(path(id))) throw new IOException("背包编号已存在：" + id);
		write(id, new byte[100][], false);
	}

	public byte[][] load(UUID id) throws IOException {
		Path file = path(id);
		long size = Files.size(file);
		// 60 bytes is the smallest size that holds the header and hash: 4+4+8+8+4 = 28 header
		// bytes plus 32 hash bytes. This keeps the payload copy below from having a negative
		// length.
		if (size < 60 || size > MAX_FILE_BYTES) throw new IOException("背包文件长度异常：" + id);
		byte[] data = Files.readAllBytes(file);
		byte[] payload = Arrays.copyOf(data, data.length - 32);
		if (!MessageDigest.isEqual(hash(payload), Arrays.copyOfRange(data, data.length - 32, data.length))) {
			throw new IOException("背包文件校验失败：" + id);
		}
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
			if (input.readInt() != MAGIC || input.readInt() != VERSION) throw new IOException("不支持的背包数据格式：" + id);
			UUID stored = new UUID(input.readLong(), input.readLong());
			if (!stored.equals(id) || input.readInt() != 100) {
				throw new IOException("背包编号或容量不匹配：" + id);
			}
			byte[][] slots = new byte[100][];
			for (int slot = 0; slot < slots.length; slot++) {
				int length = input.readInt();
				// available is exact for a byte-array stream, so a length longer than the
				// remaining bytes means the file is truncated or corrupt.
				if (length < 0 || length > MAX_SLOT_BYTES || length > input.available()) throw new IOException("物品数据长度异常：" + id);
				if (length != 0) slots[slot] = input.readNBytes(length);
			}
			// Trailing bytes after slot 100 are rejected rather than ignored.
			if (input.available() != 0) throw new IOException("背包包含多余数据：" + id);
			return slots;
		}
	}

	public void save(UUID id, byte[][] slots) throws IOException {
		// A save never recreates a missing file; only create makes new files.
		if (!Files.isRegularFile(path(id))) throw new IOException("背包数据文件缺失：" + id);
		write(id, slots, true);
	}

	private void write(UUID id, byte[][] slots, boolean replace) throws IOException {
		if (slots.length != 100) throw new IOException("背包必须恰有 100 格");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (DataOutputStream output = new DataOutputStream(buffer)) {
			output.writeInt(MAGIC);
			output.writeInt(VERSION);
			output.writeLong(id.getMostSignificantBits());
			output.writeLong(id.getLeastSignificantBits());
			output.writeInt(slots.length);
			for (byte[] item : slots) {
				int length = item == null ? 0 : item.length;
				if (length > MAX_SLOT_BYTES) throw new IOException("单格物品数据超过 1 MiB");
				output.writeInt(length);
				if (length > 0) output.write(item);
			}
		}
		byte[] payload = buffer.toByteArray();
		if (payload.length + 32 > MAX_FILE_BYTES) throw new IOException("背包数据超过 32 MiB");
		// The temporary file sits in the same directory so the atomic move stays on one file
		// system.
		Path temporary = Files.createTempFile(directory, id + ".", ".tmp");
		try {
			try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
				writeFully(channel, ByteBuffer.wrap(payload));
				writeFully(channel, ByteBuffer.wrap(hash(payload)));
				// Flushes content and metadata to disk before the rename makes the file visible.
				channel.force(true);
			}
			if (replace) Files.move(temporary, path(id), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			else Files.move(temporary, path(id), StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// After a successful move the temporary file is gone, so this only cleans up after a
			// failure.
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * A channel write may write only part of the buffer, so it loops until the buffer is empty.
	 */
	private static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) channel.write(buffer);
	}

	private static byte[] hash(byte[] payload) {
		// Every Java platform must support SHA-256, so this exception cannot occur.
		try { return MessageDigest.getInstance("SHA-256").digest(payload); }
		catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
	}

	private Path path(UUID id) { return directory.resolve(id + ".wbp"); }
}
