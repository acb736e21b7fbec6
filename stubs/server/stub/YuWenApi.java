/*
 * The back-end stand-in's Chinese read-along textbooks. Each folder under data/yuwen/ is the plain
 * folder of one book, named by its book id: xml/unit.xml, page/page<N>.jpg and, per lesson,
 * SndLesson/<lesson>.mp3, <lesson>.lrc (the timed lines) and <lesson>.key (the sentence areas).
 * Once per run each book is zipped as the download unpacks it into the book folder, the lines
 * (CRLF, as .lrce) and the areas encrypted as the reader decrypts them (RNCryptor v3 through
 * JNCryptor, the key derived from the reader's literal the same way):
 *   /yuwen/<id>.zip      the bought book
 *   /yuwen/<id>_try.zip  the trial: every unit listed, the lesson files of the first unit only
 */
package stub;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class YuWenApi {

    /** The reader's key: its literal reversed, as book.yuwen.BookXmlParser derives it. */
    static final String PASSWORD = new StringBuilder("gnaboaixaij").reverse().toString();

    private static File zips;

    static void register(BackendServer server) {
        server.serve(zips());
    }

    /** The folder holding yuwen/<id>.zip and yuwen/<id>_try.zip, made once per run. */
    static synchronized File zips() {
        if (zips == null) {
            try {
                File root = Files.createTempDirectory("yuwen-zips").toFile();
                File out = new File(root, "yuwen");
                out.mkdirs();
                File[] books = new File(BackendServer.DATA, "yuwen").listFiles(File::isDirectory);
                for (File book : books == null ? new File[0] : books) {
                    String firstUnit = ((Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new File(book, "xml/unit.xml")).getElementsByTagName("item").item(0))
                            .getAttribute("text");
                    zip(book, new File(out, book.getName() + ".zip"), null);
                    zip(book, new File(out, book.getName() + "_try.zip"), firstUnit);
                }
                zips = root;
            } catch (Exception e) {
                throw new UncheckedIOException(new IOException("yuwen books not zipped", e));
            }
        }
        return zips;
    }

    /** Zips the book folder; with onlyLesson set, SndLesson keeps only that lesson's files. */
    private static void zip(File book, File zip, String onlyLesson) throws Exception {
        List<File> files = new ArrayList<>();
        collect(book, files);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                String name = book.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                String stem = file.getName().replaceFirst("\\.[^.]*$", "");
                if (name.startsWith("SndLesson/") && onlyLesson != null && !stem.equals(onlyLesson)) {
                    continue;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                if (name.endsWith(".lrc")) {
                    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                    data = encrypt((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    name += "e";
                } else if (name.endsWith(".key")) {
                    data = encrypt(data);
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private static byte[] encrypt(byte[] plain) throws Exception {
        return new AES256JNCryptor().encryptData(plain, PASSWORD.toCharArray());
    }
}
