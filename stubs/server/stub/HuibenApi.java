/*
 * Stands in for the picture-book hosts (catalogue, book list, book zips and covers, all under
 * /ebook/): data/huiben/ebook/ holds the catalogues (<list>/catelog.xml), each series' books.xml
 * and the covers; each plain book folder data/huiben/books/<bookId>/ (audio.mp3, time.lrc,
 * page<n>.jpg) is zipped when the stand-in is made and served, with ranges, at /ebook/<bookId>.zip.
 */
package stub;

import java.io.File;

public class HuibenApi {

    static void register(BackendServer server) {
        File data = new File(BackendServer.DATA, "huiben");
        BookApi.zipFolders(new File(data, "books"), "ebook");
        server.serve(data).serve(BookApi.ZIPS);
    }
}
