/*
 * Stands in for the textbook download server: each plain folder data/book/<bookId>/ is zipped when
 * the stand-in is made and served, with ranges, at /book/<bookId>.zip.
 */
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookApi {

    /** Where the zips are made; served as a folder, so a zip's URL path is its path below it. */
    static final File ZIPS = new File("target/stub-zips");

    static void register(BackendServer server) {
        zipFolders(new File(BackendServer.DATA, "book"), "book");
        server.serve(ZIPS);
    }

    /** Zips each folder of source, whole, into ZIPS/path/<folder>.zip. */
    static void zipFolders(File source, String path) {
        File[] folders = source.listFiles(File::isDirectory);
        if (folders == null) {
            return;
        }
        File out = new File(ZIPS, path);
        out.mkdirs();
        for (File folder : folders) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(out, folder.getName() + ".zip")))) {
                add(zip, folder, "");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                add(zip, file, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
    }
}
