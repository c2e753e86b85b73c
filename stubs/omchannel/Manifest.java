// Stand-in for the native library omchannel: the content list of a synchronised directory
// (relative path -> SHA-256 of the file), as server and client compare it.
package omchannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Manifest {
    private Manifest() {}

    static Map<String, String> of(File root) throws IOException {
        Map<String, String> files = new TreeMap<>();
        Path base = root.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(base)) {
            paths = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path path : paths) {
            files.put(base.relativize(path).toString().replace(File.separatorChar, '/'), hash(Files.readAllBytes(path)));
        }
        return files;
    }

    /** True when every file of the remote list is here with the same content. */
    static boolean holds(File root, Map<String, String> remote) throws IOException {
        return of(root).entrySet().containsAll(remote.entrySet());
    }

    static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(DataOutputStream out, Map<String, String> files) throws IOException {
        out.writeInt(files.size());
        for (Map.Entry<String, String> file : files.entrySet()) {
            out.writeUTF(file.getKey());
            out.writeUTF(file.getValue());
        }
    }

    static Map<String, String> read(DataInputStream in) throws IOException {
        Map<String, String> files = new TreeMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            files.put(in.readUTF(), in.readUTF());
        }
        return files;
    }
}
