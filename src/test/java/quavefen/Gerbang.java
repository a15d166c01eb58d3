/*
 * Gives the tests one shared bank-side link. nyalakan starts Q2 from deploy and waits up to a
 * minute for two registered muxes to report connected. It then opens an ASCII channel to localhost
 * port 3001 with the pbb.xml packager. pesan builds a request with a fresh STAN, kirim sends it
 * and blocks for the next message, and jalankan and ambil run parameterized SQL on a new DbAkses
 * connection. The buat* methods clear and insert the SPPT, payment and STS rows a scenario starts
 * from. kirim needs nyalakan first, because the channel is null until then.
 */
package quavefen;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.channel.ASCIIChannel;
import org.jpos.iso.packager.GenericPackager;
import org.jpos.q2.Q2;
import org.jpos.q2.iso.QMUX;
import org.jpos.util.NameRegistrar;

/**
 * Test helper: boots Q2 once on the shipped deploy/, talks to the partner port 3001 as a bank
 * does, and makes the rows a test needs in the tax database.
 */
public class Gerbang {

    /**
     * The STAN counter is seeded from the clock modulo 500000, so repeated runs are unlikely to
     * reuse numbers. The atomic increment keeps values distinct across threads.
     */
    private static final AtomicInteger stan = new AtomicInteger((int) (System.currentTimeMillis() % 500000));
    /**
     * It is non-null only after a complete start, and it also acts as the flag that makes nyalakan
     * run once.
     */
    private static ASCIIChannel bank;

    public static synchronized void nyalakan() throws Exception {
        // Later calls return at once, so any test class can call this in its setup.
        if (bank != null) {
            return;
        }
        new Q2("deploy").start();
        // Q2 gets 60 seconds to deploy and connect both muxes, polled every 200 ms.
        long batas = System.currentTimeMillis() + 60000;
        while (!siap("mux.dispenda-mux2") || !siap("mux.dispenda-mux3")) {
            if (System.currentTimeMillis() > batas) {
                throw new IllegalStateException("Q2 tidak siap");
            }
            Thread.sleep(200);
        }
        // The channel is opened only after both named muxes report connected.
        bank = new ASCIIChannel("127.0.0.1", 3001, new GenericPackager("pbb.xml"));
        // Each receive waits at most 30 seconds for a message.
        bank.setTimeout(30000);
        bank.connect();
    }

    private static boolean siap(String nama) {
        // A mux is missing from the registrar until it is deployed, and it can be present before
        // it connects. Both cases count as not ready.
        Object mux = NameRegistrar.getIfExists(nama);
        return mux instanceof QMUX && ((QMUX) mux).isConnected();
    }

    /** A bank request: teller channel, time 10:11:12 on 1 December, terminal TERM0001. */
    public static ISOMsg pesan(String mti, String proccode, String bit48) throws Exception {
        ISOMsg pesan = new ISOMsg(mti);
        pesan.set(3, proccode);
        // The STAN is left-padded to six digits: a seed of 42 sends "000043" first, and a seed of
        // 123456 sends "123457".
        pesan.set(11, Utility.padAwal(6, "0", stan.incrementAndGet() + ""));
        pesan.set(12, "101112");
        pesan.set(13, "1201");
        pesan.set(18, "7012");
        pesan.set(41, "TERM0001");
        pesan.set(48, bit48);
        return pesan;
    }

    /**
     * Synchronized so that one thread's send and receive are not interleaved with another's. The
     * reply is simply the next message on the channel, with no matching by STAN.
     */
    public static synchronized ISOMsg kirim(ISOMsg pesan) throws Exception {
        bank.send(pesan);
        return bank.receive();
    }

    public static ISOMsg kirim(String mti, String proccode, String bit48) throws Exception {
        return kirim(pesan(mti, proccode, bit48));
    }

    public static void jalankan(String sql, Object... nilai) throws Exception {
        // Each call opens its own connection and closes it together with the statement. Under
        // JDBC's default auto-commit, executeUpdate commits the change.
        try (Connection koneksi = DbAkses.getDbAkses().koneksi;
                PreparedStatement ps = koneksi.prepareStatement(sql)) {
            for (int i = 0; i < nilai.length; i++) {
                // JDBC parameters are 1-based, so each array index is shifted by one.
                ps.setObject(i + 1, nilai[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    public static String ambil(String sql, Object... nilai) throws Exception {
        try (Connection koneksi = DbAkses.getDbAkses().koneksi;
                PreparedStatement ps = koneksi.prepareStatement(sql)) {
            for (int i = 0; i < nilai.length; i++) {
                ps.setObject(i + 1, nilai[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Only the first column of the first row is read, and the result set closes with its
            // statement.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Cuts an 18-digit NOP into seven key columns of 2, 2, 3, 3, 3, 4 and 1 digits, then appends
     * the year. For example, 327101000100100010 gives 32, 71, 010, 001, 001, 0001 and 0. A short
     * NOP is space-padded by potong.
     */
    private static Object[] bagianNop(String nop, String tahun) {
        return new Object[] {Utility.potong(nop, 1, 2), Utility.potong(nop, 3, 4), Utility.potong(nop, 5, 7),
            Utility.potong(nop, 8, 10), Utility.potong(nop, 11, 13), Utility.potong(nop, 14, 17),
            Utility.potong(nop, 18, 18), tahun};
    }

    /** A fresh unpaid SPPT bill for the 18-digit NOP and four-digit year, with no payments or penalty rows. */
    public static void buatSppt(String nop, String tahun, long pbb, LocalDate jatuhTempo) throws Exception {
        // The template takes a column suffix and a year column. SPPT and PEMBAYARAN_SPPT use the
        // plain names with THN_PAJAK_SPPT. DENDA_ADM_SPPT uses _PEMOHON names from KD_KECAMATAN
        // on, with THN_PAJAK_PERMOHONAN. The province and regency columns never take a suffix.
        String kunci = "KD_PROPINSI=? AND KD_DATI2=? AND KD_KECAMATAN%1$s=? AND KD_KELURAHAN%1$s=? AND "
                + "KD_BLOK%1$s=? AND NO_URUT%1$s=? AND KD_JNS_OP%1$s=? AND %2$s=?";
        Object[] bagian = bagianNop(nop, tahun);
        // Clearing all three tables first lets a test rerun with the same NOP and year without an
        // earlier payment or penalty carrying over.
        jalankan("DELETE FROM IPROTAXPBB.SPPT WHERE " + String.format(kunci, "", "THN_PAJAK_SPPT"), bagian);
        jalankan("DELETE FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE " + String.format(kunci, "", "THN_PAJAK_SPPT"), bagian);
        jalankan("DELETE FROM IPROTAXPBB.DENDA_ADM_SPPT WHERE "
                + String.format(kunci, "_PEMOHON", "THN_PAJAK_PERMOHONAN"), bagian);
        // Parameters follow column order: eight key values, then the due date, then the amount.
        // Name, street and unpaid status 0 are fixed.
        jalankan("INSERT INTO IPROTAXPBB.SPPT (KD_PROPINSI, KD_DATI2, KD_KECAMATAN, KD_KELURAHAN, KD_BLOK, "
                + "NO_URUT, KD_JNS_OP, THN_PAJAK_SPPT, NM_WP_SPPT, JLN_OP_SPPT, TGL_JATUH_TEMPO_SPPT, "
                + "PBB_YG_HRS_DIBAYAR_SPPT, STATUS_PEMBAYARAN_SPPT) VALUES (?,?,?,?,?,?,?,?,'WAJIB PAJAK',"
                + "'JL MERDEKA 1',?,?,'0')", gabung(bagian, jatuhTempo, pbb));
    }

    /** A payment row of the NOP's year with the given bank transaction number. */
    public static void buatPembayaran(String nop, String tahun, long dibayar, String noTransaksi) throws Exception {
        // No old rows are removed here; a buatSppt call for the same key clears them. The
        // instalment number is 1 and the penalty is 0.
        jalankan("INSERT INTO IPROTAXPBB.PEMBAYARAN_SPPT (KD_PROPINSI, KD_DATI2, KD_KECAMATAN, KD_KELURAHAN, "
                + "KD_BLOK, NO_URUT, KD_JNS_OP, THN_PAJAK_SPPT, PEMBAYARAN_SPPT_KE, JML_DENDA_SPPT, "
                + "JML_PBB_YG_DIBAYAR, NO_TRANSAKSI_BYR_SPPT_BANK) VALUES (?,?,?,?,?,?,?,?,1,0,?,?)",
                gabung(bagianNop(nop, tahun), dibayar, noTransaksi));
    }

    public static void buatSts(String noSts, int statusBayar, long nilai, long denda) throws Exception {
        // Replaces any row with this number. Everything but number, status, amount and penalty is
        // fixed.
        jalankan("DELETE FROM dbo.STS_History WHERE No_STS=?", noSts);
        jalankan("INSERT INTO dbo.STS_History (No_STS, Status_Bayar, Nama_Pemilik, Alamat_Pemilik, "
                + "Mata_Anggaran, masa_bayar, Jn_Pajak, No_Pokok_WP, No_STPD, Nilai, Denda) "
                + "VALUES (?,?,'TOKO ANI','JL PASAR 2','411041001','2026-11','PAJAK RESTORAN','P1234',"
                + "'STPD01',?,?)", noSts, statusBayar, nilai, denda);
    }

    private static Object[] gabung(Object[] awal, Object... akhir) {
        // Joins the key parts and the trailing values into one parameter list for jalankan.
        Object[] hasil = new Object[awal.length + akhir.length];
        System.arraycopy(awal, 0, hasil, 0, awal.length);
        System.arraycopy(akhir, 0, hasil, awal.length, akhir.length);
        return hasil;
    }
}
