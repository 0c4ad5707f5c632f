/*
 * Keeps a private directory of per-transfer staging files ("leaves") for either uploads or
 * downloads, and enforces slot, per-file and total byte budgets. Bytes arrive in order and are
 * checked against a SHA-256 before the leaf is sealed for reading. Before most operations the code
 * re-checks that the root directory and each file still have the file keys it recorded, and it
 * works through a SecureDirectoryStream opened on that root. acquireCacheLease locks an owner
 * marker file, deletes leftover leaves whose self-checking headers prove they belong to this
 * directory, and makes later leaves carry such a header. All state is confined to the constructing
 * thread.
 */
package org.bratedex.android;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Every operation first calls thread(), so an instance and its leaves must be used only by the
 * thread that constructed it.
 */
final class MdoBrowserUploadFiles implements AutoCloseable {
    /**
     * FILES is the upload slot count and CHUNK caps one append or read; for example, a 100 KiB
     * file needs at least two appends.
     */
    static final int FILES = 16, CHUNK = 64 * 1024;
    /**
     * TOTAL_BYTES caps the bytes reserved across all live leaves in both upload and download mode.
     */
    static final long FILE_BYTES = 32L * 1024 * 1024, TOTAL_BYTES = 128L * 1024 * 1024;
    static final int DOWNLOAD_FILES = 32;
    static final long DOWNLOAD_FILE_BYTES = 64L * 1024 * 1024;

    /**
     * Callers get a stable code string, which is also the exception message, instead of a
     * platform-specific I/O message.
     */
    static final class Failure extends IOException {
        final String code;
        Failure(String code) { super(code); this.code = code; }
        Failure(String code, Throwable cause) { super(code, cause); this.code = code; }
    }

    static final String OWNER_FILE = ".mdo-browser-upload-owner-v1";
    static final int HEADER_BYTES = 1024;
    /**
     * Header bytes 0 to 991 carry the record and its zero padding; bytes 992 to 1023 carry the
     * digest.
     */
    private static final int HEADER_DATA = HEADER_BYTES - 32;
    private static final byte[] HEADER_MAGIC = "mdo-browser-use-upload-leaf-v1\n"
        .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    private final String ownerFile, filePrefix;
    private final byte[] headerMagic, ownerBytes;
    /**
     * CREATE_NEW makes creation fail when the name exists, so a leaf never opens a file it did not
     * create; NOFOLLOW_LINKS keeps a symlink from being followed.
     */
    private static final Set<OpenOption> CREATE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS)));
    private static final Set<OpenOption> READ = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)));
    /**
     * Applied at creation time, so the file is never readable by other users, even briefly.
     */
    private static final FileAttribute<Set<PosixFilePermission>> PRIVATE =
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
    private static final byte[] OWNER_BYTES =
        "mdo-browser-use-private-upload-cache-v1\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    private final Thread owner = Thread.currentThread();
    private final Path root; private final Object rootKey;
    private final java.nio.file.SecureDirectoryStream<Path> directory;
    private final boolean downloads;
    private final long fileLimit;
    /**
     * Slot array; a null entry is a free slot, and a leaf's index is fixed for its whole life.
     */
    private final Leaf[] leaves;
    private FileChannel cacheLease; private java.nio.channels.FileLock cacheLock;
    /**
     * reserved is the sum of the charge of every unretired leaf, and it is checked against
     * TOTAL_BYTES on each creation.
     */
    private Object cacheOwnerKey; private long reserved, recoveredBytes;
    /**
     * failedCreation points at the leaf of the last failed createFile call until
     * takeFailedCreation clears it.
     */
    private int recoveredFiles; private Leaf failedCreation; private boolean closed, directoryClosed;

    MdoBrowserUploadFiles(Path rootPath) throws IOException {
        this(rootPath, false);
    }

    /**
     * Mode fields are set first, so the null check below throws only after every final field is
     * assigned.
     */
    MdoBrowserUploadFiles(Path rootPath, boolean downloadCapacity) throws IOException {
        downloads = downloadCapacity;
        fileLimit = downloadCapacity ? DOWNLOAD_FILE_BYTES : FILE_BYTES;
        leaves = new Leaf[downloadCapacity ? DOWNLOAD_FILES : FILES];
        ownerFile = downloadCapacity ? ".mdo-browser-download-owner-v1" : OWNER_FILE;
        filePrefix = downloadCapacity ? "mdo-bu-download-" : "mdo-bu-upload-";
        ownerBytes = downloadCapacity
            ? "mdo-browser-use-private-download-cache-v1\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII)
            : OWNER_BYTES;
        headerMagic = downloadCapacity
            ? "mdo-browser-use-download-leaf-v1\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII)
            : HEADER_MAGIC;
        if (rootPath == null) throw new Failure("upload_cache_invalid");
        root = rootPath.toAbsolutePath().normalize();
        BasicFileAttributes info = Files.readAttributes(
            root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!info.isDirectory() || info.isSymbolicLink() || info.fileKey() == null)
            throw new Failure("upload_cache_invalid");
        // Only a SecureDirectoryStream allows opening, inspecting and deleting entries relative to
        // the opened directory handle rather than by path.
        DirectoryStream<Path> ordinary = Files.newDirectoryStream(root);
        if (!(ordinary instanceof java.nio.file.SecureDirectoryStream)) {
            ordinary.close(); throw new Failure("upload_secure_directory_unsupported");
        }
        @SuppressWarnings("unchecked") java.nio.file.SecureDirectoryStream<Path> held =
            (java.nio.file.SecureDirectoryStream<Path>) ordinary;
        try {
            BasicFileAttributes streamInfo = held.getFileAttributeView(BasicFileAttributeView.class)
                .readAttributes();
            // The stream must have opened the same directory whose attributes were read above;
            // otherwise the root was swapped between the two calls.
            if (!streamInfo.isDirectory() || !info.fileKey().equals(streamInfo.fileKey()))
                throw new Failure("upload_cache_changed");
        } catch (IOException | RuntimeException | Error failure) {
            try { held.close(); } catch (IOException ignored) {}
            throw failure;
        }
        directory = held;
        rootKey = info.fileKey();
    }

    private void thread() {
        if (Thread.currentThread() != owner)
            throw new IllegalStateException("Uploads require their owning worker thread");
    }

    /**
     * Throws unless the instance is open, the root path still names the original directory, and
     * any lease still holds its lock on the same owner file of the right size.
     */
    private void active() throws Failure {
        thread();
        if (closed) throw new Failure("upload_cache_closed");
        try {
            BasicFileAttributes current = Files.readAttributes(
                root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!current.isDirectory() || current.isSymbolicLink() ||
                !rootKey.equals(current.fileKey())) throw new Failure("upload_cache_changed");
        } catch (Failure failure) {
            // Failure is itself an IOException, so it is rethrown here before the wider catch
            // would wrap it.
            throw failure;
        } catch (IOException failure) { throw new Failure("upload_cache_changed", failure); }
        // Before a lease is acquired there is no owner file to check.
        if (cacheLease == null) return;
        try {
            BasicFileAttributes owner = attributes(Paths.get(ownerFile));
            if (!cacheLease.isOpen() || cacheLock == null || !cacheLock.isValid() ||
                cacheOwnerKey == null || !cacheOwnerKey.equals(owner.fileKey()) ||
                !owner.isRegularFile() || owner.isSymbolicLink() ||
                owner.size() != ownerBytes.length) throw new Failure("upload_cache_owner_changed");
        } catch (Failure failure) {
            throw failure;
        } catch (IOException failure) {
            throw new Failure("upload_cache_owner_changed", failure);
        }
    }

    /**
     * Accepts only 64 lowercase hex characters, the form a SHA-256 digest takes in hex.
     */
    private static boolean hash(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }
    /**
     * Resolved relative to the held directory handle and without following links, so a renamed or
     * swapped root does not redirect the lookup.
     */
    private BasicFileAttributes attributes(Path name) throws IOException {
        return directory.getFileAttributeView(
            name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).readAttributes();
    }
    Leaf create(long size, String sha) throws IOException {
        thread();
        if (downloads) throw new Failure("upload_metadata_invalid");
        return createFile(size, sha);
    }
    /**
     * In download mode the final size and digest are unknown, so maximum is reserved and "pending"
     * stands in for the hash until sealStream.
     */
    Leaf createStream(long maximum) throws IOException {
        thread();
        if (!downloads || cacheLease == null) throw new Failure("upload_cache_not_owned");
        return createFile(maximum, "pending");
    }
    private Leaf createFile(long size, String sha) throws IOException {
        thread(); failedCreation = null; active();
        // Only download mode may use "pending"; an upload must name its digest up front.
        if (size < 0 || size > fileLimit || (!hash(sha) && !(downloads && "pending".equals(sha))))
            throw new Failure("upload_metadata_invalid");
        int index = 0;
        while (index < leaves.length && leaves[index] != null) index++;
        // Written as a subtraction so that adding size to reserved cannot overflow; for example,
        // with 120 MiB reserved, a 9 MiB request fails.
        if (index == leaves.length || size > TOTAL_BYTES - reserved)
            throw new Failure("upload_budget_exceeded");
        Leaf leaf = new Leaf(index, size, sha);
        // Slot and bytes are reserved before any file exists, so a failure below is undone through
        // leaf.close and retire.
        leaves[index] = leaf; reserved += size; failedCreation = leaf;
        try {
            // claimed is set before the create attempt, so cleanup tries to delete whatever
            // appears under this name, but only when its key matches the recorded one.
            leaf.claimed = true;
            SeekableByteChannel channel;
            try { channel = directory.newByteChannel(leaf.name, CREATE, PRIVATE); }
            catch (FileAlreadyExistsException conflict) {
                // The existing file is not this leaf's, so the leaf gives up its claim and its
                // slot without touching that file.
                leaf.claimed = false; leaf.retire();
                throw new Failure("upload_identity_conflict");
            }
            leaf.channel = channel;
            if (!(channel instanceof FileChannel)) throw new Failure("upload_file_channel_unsupported");
            BasicFileAttributes before = attributes(leaf.name);
            // A file made by CREATE_NEW must be an empty regular file; its key becomes the leaf's
            // identity for all later checks.
            if (!before.isRegularFile() || before.isSymbolicLink() ||
                before.fileKey() == null || before.size() != 0)
                throw new Failure("upload_file_changed");
            leaf.fileKey = before.fileKey();
            // Leaves made while a lease is held start with a self-describing header, which
            // recovery uses to recognize them after a crash.
            if (leaf.payloadOffset != 0) {
                ByteBuffer header = ByteBuffer.wrap(record(
                    leaf.name, leaf.fileKey, leaf.expected, leaf.sha256));
                while (header.hasRemaining()) {
                    int written = channel.write(header);
                    if (written <= 0) throw new Failure("upload_write_stalled");
                }
                ((FileChannel) channel).force(true);
                // A separate read channel confirms that the header reached the file reachable by
                // name, not only the open handle.
                try (SeekableByteChannel check = directory.newByteChannel(leaf.name, READ)) {
                    leaf.verifyRecord(check);
                }
                leaf.original();
            }
            leaf.identityConfirmed = true;
            active(); failedCreation = null; return leaf;
        } catch (IOException | RuntimeException | Error failure) {
            leaf.failed = true;
            try { leaf.close(); } catch (IOException | RuntimeException ignored) {}
            if (failure instanceof Failure) throw (Failure) failure;
            if (failure instanceof Error) throw (Error) failure;
            throw new Failure("upload_file_create_failed", failure);
        }
    }
    /**
     * Counts occupied slots, including failed leaves whose cleanup has not succeeded yet.
     */
    int reservations() { thread(); int count = 0; for (Leaf leaf : leaves) if (leaf != null) count++; return count; }
    long reservedBytes() { thread(); return reserved; }
    int recoveredFiles() { thread(); return recoveredFiles; }
    long recoveredBytes() { thread(); return recoveredBytes; }
    /**
     * Hands over the leaf from the last failed creation, once, so the caller can inspect or close
     * it.
     */
    Leaf takeFailedCreation() {
        thread(); Leaf value = failedCreation; failedCreation = null; return value;
    }
    /**
     * Accepts exactly the names the Leaf constructor generates: the mode prefix, a lowercase UUID
     * and ".bin".
     */
    private boolean stagingName(String name) {
        return name.matches(
            filePrefix +
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.bin");
    }
    /**
     * Only the JDK's Unix file key, whose text is a device and inode pair, gives a stable string
     * to store in a header; any other key type makes headers and recovery unavailable.
     */
    private static String recoveryKey(Object key) throws Failure {
        if (key == null || !"sun.nio.fs.UnixFileKey".equals(key.getClass().getName()))
            throw new Failure("upload_recovery_identity_unsupported");
        String text = key.toString();
        if (!text.matches("\\(dev=[a-f0-9]{1,16},ino=-?[0-9]{1,20}\\)"))
            throw new Failure("upload_recovery_identity_unsupported");
        return text;
    }
    private static byte[] digest(byte[] value, int end) throws Failure {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(value, 0, end); return digest.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new Failure("upload_hash_unavailable");
        }
    }
    private static void putText(ByteBuffer out, String value) {
        byte[] data = value.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // Big-endian two-byte length, then the ASCII bytes; a 64-hex digest therefore takes 66
        // bytes.
        out.putShort((short) data.length).put(data);
    }
    private static String takeText(ByteBuffer in) throws Failure {
        if (in.remaining() < 2) throw new Failure("upload_cache_recovery_required");
        int length = in.getShort() & 0xffff;
        // Lengths 1 to 200 and printable ASCII only, so a corrupt length cannot read past the
        // header data.
        if (length < 1 || length > 200 || length > in.remaining())
            throw new Failure("upload_cache_recovery_required");
        byte[] data = new byte[length]; in.get(data);
        for (byte value : data) if (value < 0x20 || value > 0x7e)
            throw new Failure("upload_cache_recovery_required");
        return new String(data, java.nio.charset.StandardCharsets.US_ASCII);
    }
    // Header layout: magic, version, expected size, root key, file key, name, sha;
    // the last 32 bytes hold the SHA-256 of everything before them.
    private byte[] record(Path name, Object file, long size, String sha) throws Failure {
        byte[] out = new byte[HEADER_BYTES];
        ByteBuffer buffer = ByteBuffer.wrap(out);
        // Version 1 and the expected size follow the mode's magic; readRecovery checks them in the
        // same order.
        buffer.put(headerMagic).putInt(1).putLong(size);
        putText(buffer, recoveryKey(rootKey)); putText(buffer, recoveryKey(file));
        // Unused bytes up to HEADER_DATA stay zero, so the output is deterministic and
        // verifyRecord can compare whole arrays.
        putText(buffer, name.toString()); putText(buffer, sha); buffer.position(HEADER_DATA);
        buffer.put(digest(out, HEADER_DATA)); return out;
    }
    /**
     * Snapshot of one leftover file taken during inventory, compared against a fresh read right
     * before deletion.
     */
    private static final class Recovery {
        final Path name; final Object key; final long physicalBytes, expected; final byte[] header;
        Recovery(Path name, Object key, long physicalBytes, long expected, byte[] header) {
            this.name = name; this.key = key; this.physicalBytes = physicalBytes;
            this.expected = expected; this.header = header;
        }
    }
    /**
     * Accepts a leftover file only if its header is intact and names this root, this file's own
     * key and this file's name, so a header copied from elsewhere is rejected.
     */
    private Recovery readRecovery(Path name) throws IOException {
        active(); BasicFileAttributes info = attributes(name);
        // A valid leftover holds at least a full header and at most the per-file limit of payload
        // after it.
        if (!info.isRegularFile() || info.isSymbolicLink() || info.fileKey() == null ||
            info.size() < HEADER_BYTES || info.size() > fileLimit + HEADER_BYTES)
            throw new Failure("upload_cache_recovery_required");
        byte[] header = new byte[HEADER_BYTES];
        try (SeekableByteChannel channel = directory.newByteChannel(name, READ)) {
            // The opened channel's size must match the attributes, tying the handle to the file
            // that was inspected.
            if (!(channel instanceof FileChannel) || channel.size() != info.size())
                throw new Failure("upload_cache_recovery_required");
            ByteBuffer buffer = ByteBuffer.wrap(header);
            while (buffer.hasRemaining()) {
                int count = channel.read(buffer);
                if (count <= 0) throw new Failure("upload_cache_recovery_required");
            }
        }
        // Constant-time comparison of the stored digest with a digest of the first 992 bytes.
        if (!java.security.MessageDigest.isEqual(
            digest(header, HEADER_DATA), Arrays.copyOfRange(header, HEADER_DATA, HEADER_BYTES)))
            throw new Failure("upload_cache_recovery_required");
        ByteBuffer buffer = ByteBuffer.wrap(header, 0, HEADER_DATA);
        for (byte value : headerMagic) if (buffer.get() != value)
            throw new Failure("upload_cache_recovery_required");
        if (buffer.getInt() != 1) throw new Failure("upload_cache_recovery_required");
        long expected = buffer.getLong();
        // A partial transfer may be shorter than expected but not longer; for example, with
        // expected 1000, a 1624-byte file passes and a 2224-byte file fails.
        if (expected < 0 || expected > fileLimit ||
            info.size() > HEADER_BYTES + expected)
            throw new Failure("upload_cache_recovery_required");
        if (!recoveryKey(rootKey).equals(takeText(buffer)) ||
            !recoveryKey(info.fileKey()).equals(takeText(buffer)) ||
            !name.toString().equals(takeText(buffer)))
            throw new Failure("upload_cache_recovery_required");
        String sha = takeText(buffer);
        if (!hash(sha) && !(downloads && "pending".equals(sha)))
            throw new Failure("upload_cache_recovery_required");
        // Everything after the last text field must be the zero padding written by record.
        while (buffer.hasRemaining()) if (buffer.get() != 0)
            throw new Failure("upload_cache_recovery_required");
        // A second look catches the file being replaced or resized while its header was being
        // read.
        BasicFileAttributes after = attributes(name);
        if (!after.isRegularFile() || after.isSymbolicLink() ||
            !info.fileKey().equals(after.fileKey()) || after.size() != info.size())
            throw new Failure("upload_cache_recovery_required");
        return new Recovery(name, info.fileKey(), info.size(), expected, header);
    }
    /**
     * Scans the whole directory before deleting anything, so one unrecognized entry or an
     * over-budget inventory leaves every file in place.
     */
    private void recover(Object cacheKey) throws IOException {
        recoveryKey(rootKey); List<Recovery> found = new ArrayList<>();
        try (java.nio.file.SecureDirectoryStream<Path> stream =
                directory.newDirectoryStream(Paths.get("."), LinkOption.NOFOLLOW_LINKS)) {
            long physical = 0; int inventory = 0;
            for (Path item : stream) {
                // At most one entry per slot plus the owner file; for uploads, the 18th entry
                // aborts.
                if (++inventory > leaves.length + 1)
                    throw new Failure("upload_cache_inventory_limit");
                String name = item.getFileName().toString();
                if (ownerFile.equals(name)) continue;
                if (!stagingName(name)) throw new Failure("upload_cache_unrecognized");
                Recovery recovery = readRecovery(item.getFileName());
                // Downloads count payload bytes actually on disk, while uploads count the declared
                // size from the header.
                physical += downloads ? recovery.physicalBytes - HEADER_BYTES : recovery.expected;
                if (physical > TOTAL_BYTES)
                    throw new Failure("upload_cache_inventory_limit");
                found.add(recovery);
            }
        }
        // Before each deletion, the owner file and the leftover are re-read and compared with the
        // inventory snapshot.
        for (Recovery recovery : found) {
            active(); BasicFileAttributes owner = attributes(Paths.get(ownerFile));
            if (!owner.isRegularFile() || owner.isSymbolicLink() ||
                !cacheKey.equals(owner.fileKey()) || owner.size() != ownerBytes.length)
                throw new Failure("upload_cache_owner_changed");
            Recovery fresh = readRecovery(recovery.name);
            if (!recovery.key.equals(fresh.key) ||
                recovery.physicalBytes != fresh.physicalBytes ||
                !Arrays.equals(recovery.header, fresh.header))
                throw new Failure("upload_cache_recovery_required");
            directory.deleteFile(recovery.name);
            // recoveredBytes counts payload only; a file of 1024 + 500 bytes adds 500.
            recoveredFiles++; recoveredBytes += recovery.physicalBytes - HEADER_BYTES;
        }
    }
    /**
     * Must run before any leaves exist in the directory, because a directory without an owner file
     * has to be empty and any other entry makes recovery fail.
     */
    void acquireCacheLease() throws IOException {
        active();
        if (cacheLease != null) throw new Failure("upload_cache_already_owned");
        Path ownerPath = Paths.get(ownerFile); boolean created = true;
        FileLock lock = null; SeekableByteChannel channel = null;
        try {
            // Without an owner file the cache directory has to be empty.
            try { attributes(ownerPath); }
            catch (java.nio.file.NoSuchFileException absent) {
                try (java.nio.file.SecureDirectoryStream<Path> old =
                        directory.newDirectoryStream(Paths.get("."), LinkOption.NOFOLLOW_LINKS)) {
                    if (old.iterator().hasNext()) throw new Failure("upload_cache_owner_invalid");
                }
            }
            // If the owner file appeared after the check above, CREATE_NEW fails and the existing
            // file is opened instead.
            try { channel = directory.newByteChannel(ownerPath, CREATE, PRIVATE); }
            catch (FileAlreadyExistsException existing) {
                created = false;
                channel = directory.newByteChannel(ownerPath,
                    new HashSet<>(Arrays.asList(
                        StandardOpenOption.READ, StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)));
            }
            if (!(channel instanceof FileChannel)) throw new Failure("upload_file_channel_unsupported");
            BasicFileAttributes owner = attributes(ownerPath);
            if (!owner.isRegularFile() || owner.isSymbolicLink() || owner.fileKey() == null)
                throw new Failure("upload_cache_owner_invalid");
            // tryLock returns null when another process holds the lock and throws when this JVM
            // already holds one on the file; both mean the cache is in use.
            try { lock = ((FileChannel) channel).tryLock(); }
            catch (OverlappingFileLockException busy) { throw new Failure("upload_cache_busy"); }
            if (lock == null) throw new Failure("upload_cache_busy");
            // A new owner file gets the marker written and forced; an existing one must contain
            // exactly that marker.
            if (created) {
                ByteBuffer header = ByteBuffer.wrap(ownerBytes);
                while (header.hasRemaining()) {
                    int written = channel.write(header);
                    if (written <= 0) throw new Failure("upload_write_stalled");
                }
                ((FileChannel) channel).force(true);
            } else {
                if (channel.size() != ownerBytes.length)
                    throw new Failure("upload_cache_owner_invalid");
                ByteBuffer header = ByteBuffer.allocate(ownerBytes.length);
                while (header.hasRemaining()) {
                    int count = channel.read(header);
                    if (count <= 0) throw new Failure("upload_cache_owner_invalid");
                }
                if (!Arrays.equals(header.array(), ownerBytes))
                    throw new Failure("upload_cache_owner_invalid");
            }
            // Lease fields are set only after recovery succeeds, so during recovery active() skips
            // the lease check and recover verifies the owner key itself.
            recover(owner.fileKey());
            cacheLease = (FileChannel) channel; cacheLock = lock; cacheOwnerKey = owner.fileKey();
        } catch (Throwable failure) {
            if (lock != null) {
                try { lock.release(); }
                finally { if (channel != null) channel.close(); }
            } else if (channel != null) channel.close();
            throw failure;
        }
    }
    /**
     * Tries every failed leaf even after an error and reports only the first exception.
     */
    void collectFailed() throws IOException {
        thread(); Exception failure = null;
        for (Leaf leaf : leaves) if (leaf != null && leaf.failed) try { leaf.close(); }
            catch (IOException | RuntimeException exception) { if (failure == null) failure = exception; }
        if (failure != null) throw new Failure("upload_cleanup_failed", failure);
    }
    /**
     * closed is set first, so any later operation other than close fails in active().
     */
    @Override public void close() throws IOException {
        thread(); closed = true; Exception failure = null;
        for (Leaf leaf : leaves) if (leaf != null) try { leaf.close(); }
            catch (IOException | RuntimeException exception) {
                if (failure == null) failure = exception;
            }
        // If a leaf could not be cleaned up, the lease and directory stay open, and a later close
        // call retries the remaining leaves.
        if (failure != null) throw new Failure("upload_cleanup_failed", failure);
        if (cacheLease != null) {
            try { if (cacheLock != null) cacheLock.release(); }
            finally { cacheLease.close(); }
            cacheLock = null; cacheLease = null; cacheOwnerKey = null;
        }
        if (!directoryClosed) { directory.close(); directoryClosed = true; }
    }

    /**
     * One staging file bound to a slot, a random name and the file key recorded at creation; its
     * writable channel is swapped for a read-only one when sealed.
     */
    final class Leaf implements AutoCloseable {
        private final int slot, payloadOffset; private final long expected;
        /**
         * charge is what this leaf holds in reserved; verifiedSize and verifiedSha are the size
         * and digest that sealing must match.
         */
        private long charge, verifiedSize;
        private final String sha256; private String verifiedSha; private final Path name;
        private SeekableByteChannel channel; private Object fileKey;
        private long received; private boolean claimed, failed, sealed, closing, retired, identityConfirmed;
        private Leaf(int slot, long expected, String sha256) {
            this.slot = slot; this.expected = expected; this.sha256 = sha256;
            // Uploads know their size and digest from creation; download leaves use -1 and null
            // until sealStream fills them in.
            charge = expected; verifiedSize = downloads ? -1L : expected;
            verifiedSha = downloads ? null : sha256;
            // Fixed when the leaf is built: HEADER_BYTES if a lease is held, otherwise 0 and no
            // header is written.
            payloadOffset = cacheLease == null ? 0 : HEADER_BYTES;
            name = Paths.get(filePrefix + UUID.randomUUID() + ".bin");
        }
        /**
         * Failed or retired leaves refuse all I/O; only close and the plain getters still work.
         */
        private void usable() throws Failure {
            active();
            if (retired || closing || failed || channel == null)
                throw new Failure("upload_file_unavailable");
        }
        /**
         * Confirms the name still refers to the file created by this leaf, by comparing file keys.
         */
        private BasicFileAttributes original() throws IOException {
            BasicFileAttributes info = attributes(name);
            if (!info.isRegularFile() || info.isSymbolicLink() ||
                fileKey == null || !fileKey.equals(info.fileKey()))
                throw new Failure("upload_file_replaced");
            return info;
        }
        /**
         * Strictly sequential writes: each chunk must start where the previous one ended.
         */
        void append(long offset, byte[] data) throws IOException {
            usable();
            if (sealed) throw new Failure("upload_already_sealed");
            // For example, with expected 100000 and received 65536, a 40000-byte chunk is rejected
            // because only 34464 bytes remain.
            if (data == null || data.length == 0 || data.length > CHUNK ||
                offset != received || data.length > expected - received)
                throw new Failure("upload_chunk_invalid");
            // Both the file on disk and the channel must end exactly at the bytes written so far,
            // which catches outside writes or truncation.
            if (original().size() != payloadOffset + received ||
                channel.size() != payloadOffset + received)
                throw new Failure("upload_file_changed");
            try {
                channel.position(payloadOffset + received);
                ByteBuffer buffer = ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) {
                    int written = channel.write(buffer);
                    if (written <= 0) throw new Failure("upload_write_stalled");
                }
                received += data.length;
            } catch (IOException | RuntimeException | Error failure) {
                failed = true; throw failure;
            }
        }
        /**
         * Hashes the payload from payloadOffset to end of file and requires exactly verifiedSize
         * bytes and the expected digest.
         */
        private void verifyBytes(SeekableByteChannel source) throws IOException {
            MessageDigest digest;
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException impossible) {
                throw new Failure("upload_hash_unavailable");
            }
            source.position(payloadOffset);
            ByteBuffer buffer = ByteBuffer.allocate(32 * 1024); long total = 0;
            while (true) {
                int count = source.read(buffer);
                if (count < 0) break;
                // With free buffer space, a blocking read returns at least one byte or -1, so 0
                // means the read made no progress.
                if (count == 0) throw new Failure("upload_read_stalled");
                total += count;
                if (total > verifiedSize) throw new Failure("upload_file_changed");
                buffer.flip(); digest.update(buffer); buffer.clear();
            }
            if (total != verifiedSize) throw new Failure("upload_file_changed");
            byte[] value = digest.digest();
            // Each digest byte is compared with the value of the matching two hex characters in
            // verifiedSha.
            for (int index = 0; index < value.length; index++) {
                int expectedValue = Character.digit(verifiedSha.charAt(index * 2), 16) << 4 |
                    Character.digit(verifiedSha.charAt(index * 2 + 1), 16);
                if ((value[index] & 0xff) != expectedValue)
                    throw new Failure("upload_hash_mismatch");
            }
        }
        /**
         * The header is rebuilt from the leaf's fields and compared byte for byte, so any edit, or
         * a file with a different key or name, fails.
         */
        private void verifyRecord(SeekableByteChannel source) throws IOException {
            if (payloadOffset == 0) return;
            ByteBuffer actual = ByteBuffer.allocate(HEADER_BYTES);
            source.position(0);
            while (actual.hasRemaining()) {
                int count = source.read(actual);
                if (count <= 0) throw new Failure("upload_file_changed");
            }
            byte[] expected = record(name, fileKey, this.expected, sha256);
            if (!Arrays.equals(actual.array(), expected))
                throw new Failure("upload_file_changed");
        }
        /**
         * Uploads seal against the size and digest given at creation; download leaves must use
         * sealStream.
         */
        void seal() throws IOException {
            thread();
            if (downloads) throw new Failure("upload_stream_seal_required");
            sealFile();
        }

        /**
         * Sets the final size and digest of a download; repeating the call with the same values is
         * a no-op, and different values cause a conflict.
         */
        void sealStream(long size, String digest) throws IOException {
            usable();
            if (!downloads || size < 0 || size > expected || !hash(digest))
                throw new Failure("upload_metadata_invalid");
            if (size != received) throw new Failure("upload_incomplete");
            if (sealed) {
                if (size != verifiedSize || !digest.equals(verifiedSha))
                    throw new Failure("upload_seal_conflict");
                return;
            }
            verifiedSize = size; verifiedSha = digest; sealFile();
        }

        /**
         * Verifies twice: once through the writing handle after forcing to disk, then through a
         * fresh read handle opened by name, so the sealed content is what the name reaches.
         */
        private void sealFile() throws IOException {
            usable();
            if (sealed) return;
            if (received != verifiedSize) throw new Failure("upload_incomplete");
            SeekableByteChannel check = null;
            try {
                if (original().size() != payloadOffset + verifiedSize ||
                    channel.size() != payloadOffset + verifiedSize)
                    throw new Failure("upload_file_changed");
                ((FileChannel) channel).force(true); verifyRecord(channel); verifyBytes(channel);
                check = directory.newByteChannel(name, READ);
                original(); verifyRecord(check); verifyBytes(check);
                // The writing channel is swapped for the read-only one, so a sealed leaf can no
                // longer modify its file.
                channel.close(); channel = check; check = null; sealed = true;
                if (downloads) {
                    // Returns unused reservation; for example, a 10 MiB stream sealed at 3 MiB
                    // frees 7 MiB, and charge drops to 3 MiB so retire subtracts the right amount.
                    reserved -= charge - verifiedSize; charge = verifiedSize;
                }
            } catch (IOException | RuntimeException | Error failure) {
                failed = true;
                if (check != null) try { check.close(); } catch (IOException ignored) {}
                throw failure;
            }
        }
        /**
         * Reports true only for a sealed leaf that has not since failed or been retired.
         */
        boolean sealed() { thread(); return sealed && !failed && !retired; }
        /**
         * For downloads this is the bytes received so far; for uploads it is the declared size.
         */
        long size() { thread(); return downloads ? received : expected; }
        /**
         * Re-hashes a sealed file on demand; any mismatch marks the leaf failed.
         */
        void verify() throws IOException {
            usable(); if (!sealed) throw new Failure("upload_not_sealed");
            try {
                original(); verifyRecord(channel); verifyBytes(channel);
                if (original().size() != payloadOffset + verifiedSize)
                    throw new Failure("upload_file_changed");
            } catch (IOException | RuntimeException | Error failure) {
                failed = true; throw failure;
            }
        }
        /**
         * offset may equal verifiedSize, which returns an empty array.
         */
        byte[] read(long offset, int count) throws IOException {
            usable(); if (!sealed) throw new Failure("upload_not_sealed");
            if (offset < 0 || offset > verifiedSize || count < 1 || count > CHUNK)
                throw new Failure("upload_range_invalid");
            if (original().size() != payloadOffset + verifiedSize ||
                channel.size() != payloadOffset + verifiedSize)
                throw new Failure("upload_file_changed");
            // Reads are clipped at the end of the payload; for example, with verifiedSize 100,
            // offset 90 and count 64, 10 bytes are returned.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, verifiedSize - offset));
            channel.position(payloadOffset + offset);
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read <= 0) { failed = true; throw new Failure("upload_file_changed"); }
            }
            return buffer.array();
        }
        /**
         * Idempotent: frees the slot and subtracts this leaf's charge once.
         */
        private void retire() {
            if (retired) return;
            retired = true; leaves[slot] = null; reserved -= charge;
        }
        @Override public void close() throws IOException {
            thread(); if (retired) return;
            // closing guards against re-entry while cleanup is in progress and is cleared in the
            // finally block.
            if (closing) throw new Failure("upload_cleanup_pending");
            closing = true;
            try {
                if (channel != null) { channel.close(); channel = null; }
                // Deletes only a file this leaf created and whose key still matches; an unclaimed
                // leaf is just retired.
                if (claimed) try {
                    BasicFileAttributes info = attributes(name);
                    if (!info.isRegularFile() || info.isSymbolicLink() ||
                        fileKey == null || !fileKey.equals(info.fileKey()))
                        throw new Failure("upload_file_replaced");
                    // A file whose creation was not fully confirmed is deleted only after its
                    // header proves it is this leaf's; without a header, close throws and the leaf
                    // keeps its slot.
                    if (!identityConfirmed) {
                        if (payloadOffset == 0) throw new Failure("upload_file_identity_unconfirmed");
                        try (SeekableByteChannel check = directory.newByteChannel(name, READ)) {
                            verifyRecord(check);
                        }
                        original(); identityConfirmed = true;
                    }
                    directory.deleteFile(name);
                }
                catch (java.nio.file.NoSuchFileException missing) {}
                // Reached only after the file is deleted, already gone, or never claimed; on any
                // other failure the slot and reservation stay held.
                retire();
            } finally { closing = false; }
        }
    }
}
