/*
 * Drives the gateway end to end through Gerbang. A test seeds rows, sends requests as the bank,
 * and checks the response MTI, field 39, fixed positions in field 48 and the database afterwards.
 * Field 48 replies are read with potong at 1-based positions, such as 211-222 for the bill amount
 * and 223-234 for the penalty. Successful payment tests first send an inquiry for the same bill,
 * and one test shows that a payment without one is answered 14. All tests share one Q2 and one
 * channel. Bills that are written use distinct NOP or STS numbers.
 */
package quavefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quavefen.Gerbang.ambil;
import static quavefen.Gerbang.buatPembayaran;
import static quavefen.Gerbang.buatSppt;
import static quavefen.Gerbang.buatSts;
import static quavefen.Gerbang.jalankan;
import static quavefen.Gerbang.kirim;
import static quavefen.Utility.potong;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bank-side requests on port 3001, through the forwarder and the Dispenda host, against MariaDB. */
class GerbangTest {

    /**
     * A due date one month ahead, so these bills carry no penalty, as inquiryNop confirms with
     * zeros at 223-234.
     */
    static final LocalDate BELUM_JATUH_TEMPO = LocalDate.now().plusMonths(1);

    @BeforeAll
    static void mulai() throws Exception {
        Gerbang.nyalakan();
    }

    /**
     * Compares the seven key columns, joined together, with the 18-digit NOP, so no splitting is
     * needed here.
     */
    static String statusSppt(String nop, String tahun) throws Exception {
        return ambil("SELECT STATUS_PEMBAYARAN_SPPT FROM IPROTAXPBB.SPPT WHERE CONCAT(KD_PROPINSI, KD_DATI2, "
                + "KD_KECAMATAN, KD_KELURAHAN, KD_BLOK, NO_URUT, KD_JNS_OP)=? AND THN_PAJAK_SPPT=?", nop, tahun);
    }

    @Test
    void echoDijawab0810() throws Exception {
        // Field 70 is set to 301 on top of the usual fields from pesan.
        ISOMsg echo = Gerbang.pesan("0800", "000000", "0041205");
        echo.set(70, "301");
        ISOMsg balasan = kirim(echo);
        assertEquals("0810", balasan.getMTI());
        assertEquals("00", balasan.getString(39));
    }

    @Test
    void inquiryNop() throws Exception {
        buatSppt("327101000100100010", "2024", 100000, BELUM_JATUH_TEMPO);
        // For an NOP inquiry, field 48 is the 18-digit NOP followed by the last two digits of the
        // year, 20 characters. The reply echoes them at 1-21 with a trailing space.
        ISOMsg balasan = kirim("0200", "360000", "32710100010010001024");
        assertEquals("0210", balasan.getMTI());
        assertEquals("00", balasan.getString(39));
        String bit48 = balasan.getString(48);
        assertEquals("32710100010010001024 ", potong(bit48, 1, 21));
        // The bill amount, 100000, zero-padded to 12 digits.
        assertEquals("000000100000", potong(bit48, 211, 222));
        assertEquals("000000000000", potong(bit48, 223, 234));
        assertEquals("000000002500", potong(bit48, 235, 246));
        assertEquals("PEMERINTAH KABUPATEN CONTOH", balasan.getString(62).trim());

        // The payment table setting does not stop the inquiry.
        Path pengaturan = Path.of("database.properties");
        String asli = Files.readString(pengaturan);
        // If the file lacks this exact text, replace changes nothing and the request runs on the
        // unchanged file.
        Files.writeString(pengaturan, asli.replace("jns_field_tbl_pemby=1", "jns_field_tbl_pemby=2"));
        try {
            assertEquals("00", kirim("0200", "360000", "32710100010010001024").getString(39));
        } finally {
            Files.writeString(pengaturan, asli);
        }
    }

    @Test
    void inquirySts() throws Exception {
        // An unpaid STS (status 0) of 50000 with penalty 1000. The STS number alone forms field
        // 48.
        buatSts("STS260000000000000001", 0, 50000, 1000);
        ISOMsg balasan = kirim("0200", "360000", "STS260000000000000001");
        assertEquals("00", balasan.getString(39));
        String bit48 = balasan.getString(48);
        // The taxpayer name sits at 47-76, space-padded to 30 characters.
        assertEquals("TOKO ANI", potong(bit48, 47, 76).trim());
        assertEquals("000000050000", potong(bit48, 211, 222));
        assertEquals("000000001000", potong(bit48, 223, 234));
    }

    @Test
    void paymentNop() throws Exception {
        buatSppt("327101000100100020", "2024", 75000, BELUM_JATUH_TEMPO);
        assertEquals("00", kirim("0200", "360000", "32710100010010002024").getString(39));
        // Payment field 48 is the 20-character NOP and year, a space, then APPR000000000001 and
        // three more characters. Only the 16-character part is stored as the bank transaction
        // number.
        ISOMsg balasan = kirim("0200", "560000", "32710100010010002024 APPR000000000001001");
        assertEquals("0210", balasan.getMTI());
        assertEquals("00", balasan.getString(39));
        assertEquals("75000", ambil("SELECT JML_PBB_YG_DIBAYAR FROM IPROTAXPBB.PEMBAYARAN_SPPT "
                + "WHERE NO_TRANSAKSI_BYR_SPPT_BANK=?", "APPR000000000001"));
        // Status 1 marks the SPPT as paid.
        assertEquals("1", statusSppt("327101000100100020", "2024"));
    }

    @Test
    void paymentGagalMelepasKoneksi() throws Exception {
        buatSppt("327101000100100080", "2024", 75000, BELUM_JATUH_TEMPO);
        assertEquals("00", kirim("0200", "360000", "32710100010010008024").getString(39));
        // Counts the server sessions of user pbb before and after a failing payment.
        String koneksiPbb = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER='pbb'";
        long sebelum = Long.parseLong(ambil(koneksiPbb));
        ISOMsg bayar = Gerbang.pesan("0200", "560000", "32710100010010008024 APPR000000000008001");
        // An invalid date in field 13 makes the payment fail with 91, after the inquiry succeeded.
        bayar.set(13, "ABCD");
        assertEquals("91", kirim(bayar).getString(39));
        long batas = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until the session count is back to its earlier value.
        while (Long.parseLong(ambil(koneksiPbb)) > sebelum) {
            assertTrue(System.currentTimeMillis() < batas, "koneksi payment yang gagal tidak ditutup");
            Thread.sleep(100);
        }
    }

    @Test
    void paymentSts() throws Exception {
        buatSts("STS260000000000000002", 0, 50000, 1000);
        assertEquals("00", kirim("0200", "360000", "STS260000000000000002").getString(39));
        // For STS, the approval number follows the 21-character STS number directly, with no
        // space, unlike the NOP layout.
        ISOMsg balasan = kirim("0200", "560000", "STS260000000000000002APPR000000000002001");
        assertEquals("00", balasan.getString(39));
        assertEquals("1", ambil("SELECT Status_Bayar FROM dbo.STS_History WHERE No_STS=?", "STS260000000000000002"));
        // The payment also writes the channel name TELLER, matching the teller channel that pesan
        // sets.
        assertEquals("TELLER", ambil("SELECT Nama_Channel FROM dbo.STS_History WHERE No_STS=?",
                "STS260000000000000002"));
    }

    @Test
    void reversalNop() throws Exception {
        buatSppt("327101000100100030", "2024", 75000, BELUM_JATUH_TEMPO);
        // The paid state is seeded directly, without a payment message, so the reversal has a row
        // to remove.
        buatPembayaran("327101000100100030", "2024", 75000, "APPR000000000003");
        jalankan("UPDATE IPROTAXPBB.SPPT SET STATUS_PEMBAYARAN_SPPT='1' WHERE CONCAT(KD_PROPINSI, KD_DATI2, "
                + "KD_KECAMATAN, KD_KELURAHAN, KD_BLOK, NO_URUT, KD_JNS_OP)=? AND THN_PAJAK_SPPT=?",
                "327101000100100030", "2024");
        // Reversal field 48 is the NOP and year, a space, and the 16-character approval number
        // without the three trailing characters.
        ISOMsg balasan = kirim("0400", "560000", "32710100010010003024 APPR000000000003");
        assertEquals("0410", balasan.getMTI());
        assertEquals("00", balasan.getString(39));
        assertNull(ambil("SELECT 1 FROM IPROTAXPBB.PEMBAYARAN_SPPT WHERE NO_TRANSAKSI_BYR_SPPT_BANK=?",
                "APPR000000000003"));
        // The reversal deleted the payment row and set the SPPT status back to 0.
        assertEquals("0", statusSppt("327101000100100030", "2024"));
    }

    @Test
    void reversalSts() throws Exception {
        // Status 1 seeds a paid STS with no payment message; the reversal must set it back to 0.
        buatSts("STS260000000000000003", 1, 50000, 1000);
        ISOMsg balasan = kirim("0400", "560000", "STS260000000000000003APPR000000000004");
        assertEquals("00", balasan.getString(39));
        assertEquals("0", ambil("SELECT Status_Bayar FROM dbo.STS_History WHERE No_STS=?", "STS260000000000000003"));
    }

    @Test
    void tagihanLunasDijawab88() throws Exception {
        // Paid bills are answered 88 on inquiry. In the SPPT case the status stays 0, so the
        // payment row alone makes the bill count as paid.
        buatSts("STS260000000000000004", 1, 50000, 1000);
        assertEquals("88", kirim("0200", "360000", "STS260000000000000004").getString(39));

        buatSppt("327101000100100040", "2024", 75000, BELUM_JATUH_TEMPO);
        buatPembayaran("327101000100100040", "2024", 75000, "APPR000000000005");
        assertEquals("88", kirim("0200", "360000", "32710100010010004024").getString(39));
    }

    @Test
    void tidakDitemukanAtauBelumInquiryDijawab14() throws Exception {
        // An unknown NOP and an unknown STS both give 14.
        assertEquals("14", kirim("0200", "360000", "32710100010010009924").getString(39));
        assertEquals("14", kirim("0200", "360000", "STS269999999999999999").getString(39));

        buatSppt("327101000100100050", "2024", 75000, BELUM_JATUH_TEMPO);
        // A payment with no earlier inquiry for this NOP gives 14 and leaves the bill unpaid.
        assertEquals("14", kirim("0200", "560000", "32710100010010005024 APPR000000000006001").getString(39));
        assertEquals("0", statusSppt("327101000100100050", "2024"));

        // Reversals of payments that never happened, for both an NOP and an STS, also give 14.
        assertEquals("14", kirim("0400", "560000", "32710100010010005024 APPR000000000006").getString(39));
        buatSts("STS260000000000000005", 0, 50000, 1000);
        assertEquals("14", kirim("0400", "560000", "STS260000000000000005APPR000000000006").getString(39));
    }

    @Test
    void nilaiKosongTetapDijawab() throws Exception {
        buatSts("STS260000000000000007", 0, 50000, 1000);
        // Null text columns in the STS row still produce a 00 answer.
        jalankan("UPDATE dbo.STS_History SET No_STPD=NULL, No_Pokok_WP=NULL WHERE No_STS=?", "STS260000000000000007");
        assertEquals("00", kirim("0200", "360000", "STS260000000000000007").getString(39));

        // With a null value pesan leaves field 48 unset, and the request is still answered, with
        // 14.
        ISOMsg tanpaBit48 = Gerbang.pesan("0200", "360000", null);
        assertEquals("14", kirim(tanpaBit48).getString(39));
    }

    @Test
    void kodeProsesTidakDikenalDijawab57() throws Exception {
        // An unknown processing code 999999, and the inquiry code 360000 on a 0400, both give 57.
        assertEquals("57", kirim("0200", "999999", "STS260000000000000001").getString(39));
        assertEquals("57", kirim("0400", "360000", "STS260000000000000001").getString(39));
    }

    @Test
    void dendaDuaPersenSebulanPalingLama24Bulan() throws Exception {
        String nop = "327101000100100060";
        LocalDate hariIni = LocalDate.now();
        // A due date 3 months and a day ago counts as 4 months: 4 × 2% × 100000 = 8000. A due date
        // 13 months and a day ago gives 14 months, or 28000.
        buatSppt(nop, "2023", 100000, hariIni.minusMonths(3).minusDays(1));
        buatSppt(nop, "2022", 100000, hariIni.minusMonths(13).minusDays(1));
        // Three years back is capped at 24 months: 24 × 2000 = 48000.
        buatSppt(nop, "2021", 100000, hariIni.minusYears(3));
        buatSppt(nop, "2020", 100000, hariIni.minusYears(3));
        // For 2020 this row of 7000 and 2000 replaces the computed 48000, and the answer is 5000,
        // their difference.
        jalankan("INSERT INTO IPROTAXPBB.DENDA_ADM_SPPT VALUES ('32','71','010','001','001','0006','0','2020',7000,2000)");

        // Each request is the NOP plus a two-digit year, so "23" asks for the 2023 bill.
        assertEquals("000000008000", potong(kirim("0200", "360000", nop + "23").getString(48), 223, 234));
        assertEquals("000000028000", potong(kirim("0200", "360000", nop + "22").getString(48), 223, 234));
        assertEquals("000000048000", potong(kirim("0200", "360000", nop + "21").getString(48), 223, 234));
        assertEquals("000000005000", potong(kirim("0200", "360000", nop + "20").getString(48), 223, 234));
    }

    @Test
    void payment560001MenyimpanTanggalInquiry360001() throws Exception {
        buatSppt("327101000100100070", "2024", 75000, BELUM_JATUH_TEMPO);
        // Processing code 360001 adds a date and time after a space. The following 560001 payment
        // stores that date as both TGL_DATANG and TGL_BUKU.
        assertEquals("00", kirim("0200", "360001", "32710100010010007024 2026-11-01 10:00:00").getString(39));
        assertEquals("00", kirim("0200", "560001", "32710100010010007024 APPR000000000007001").getString(39));
        assertEquals("2026-11-01 2026-11-01", ambil("SELECT CONCAT(TGL_DATANG, ' ', TGL_BUKU) FROM "
                + "IPROTAXPBB.PEMBAYARAN_SPPT WHERE NO_TRANSAKSI_BYR_SPPT_BANK=?", "APPR000000000007"));
    }

    @Test
    void inquiry360001TanpaTanggalUntukSts() throws Exception {
        buatSts("STS260000000000000006", 0, 50000, 1000);
        // A 360001 inquiry with an STS number and no date is still answered 00.
        assertEquals("00", kirim("0200", "360001", "STS260000000000000006").getString(39));
    }
}
