package quavefen;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Opens a new connection to the tax database on every call; the caller closes it. URL, user and
 * password come from database.properties in the working directory.
 */
class DbAkses {

    Connection koneksi;

    static DbAkses getDbAkses() throws Exception {
        Properties properties = new Properties();
        // The file is read again on every call, so a change to database.properties applies from
        // the next connection on.
        try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }

        DbAkses dbAkses = new DbAkses();
        // Each call opens a fresh connection, so the caller owns it and must close it; nothing
        // here pools or reuses connections.
        dbAkses.koneksi = DriverManager.getConnection(properties.getProperty("url"),
                properties.getProperty("user"), properties.getProperty("password"));
        return dbAkses;
    }

    /** Rolls back and closes the connection of a transaction that failed; a null one is skipped. */
    static void batalkan(Connection koneksi) {
        if (koneksi != null) {
            try {
                koneksi.rollback();
                koneksi.close();
            } catch (Exception e) {
                // Errors are printed and not rethrown, so the caller's own failure handling still
                // goes on.
                e.printStackTrace();
            }
        }
    }
}
