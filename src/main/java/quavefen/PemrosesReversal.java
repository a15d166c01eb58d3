/*
 * Reverses a recorded payment when an ISO 8583 message asks for it: proses routes processing code
 * 560000 to prosesReversal, which edits the database and writes the outcome into field 39 of the
 * same message. The key in field 48 selects one of two paths. A long key clears the paid status of
 * STS_History rows. A shorter key is split into seven code parts, so the matching PEMBAYARAN_SPPT
 * rows are deleted and the SPPT row is reset. Each path checks that a record exists first and
 * commits only after all its writes.
 */
package quavefen;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;

public class PemrosesReversal {

    /**
     * The given message is changed in place and returned; any other processing code gets response
     * 57 without touching the database.
     */
    public static ISOMsg proses(ISOMsg pesan) throws ISOException {
        String proccode = pesan.getString(3);

        if (proccode.equals("560000")) {
            prosesReversal(pesan);
        } else {
            pesan.set(39, "57");
        }

        return pesan;
    }

    /**
     * Outcomes in field 39 are 14 when no paid record matches, 00 after a commit, and 91 on any
     * exception. The 14 and 00 paths close the connection themselves.
     */
    private static void prosesReversal(ISOMsg pesan) throws ISOException {
        Logger.log(new LogEvent("reversal payment"));
        Connection koneksi = null;

        try {
            koneksi = DbAkses.getDbAkses().koneksi;

            String pesanTeks = pesan.getString(48);
            // Field 48 is read by position: positions 1–21 hold the payment key and 22–37 the
            // approval code matched on the second path.
            String No_STS = Utility.potong(pesanTeks, 1, 21);
            String kodePengesahan = Utility.potong(pesanTeks, 22, 37);

            // A key of 21 or more characters after trimming takes the STS_History path; a shorter
            // one, such as 18 characters padded with spaces, takes the branch below.
            if (No_STS.trim().length() >= 21) {
                koneksi.setAutoCommit(false);
                // Only rows still marked paid (Status_Bayar=1) are counted, so a key that was
                // never paid or was already reversed gives 0 and response 14 rather than an
                // update.
                PreparedStatement ps = koneksi.prepareStatement("SELECT COUNT(*) AS X FROM "
                        + "dbo.STS_History WHERE "
                        + "dbo.STS_History.Status_Bayar=1 "
                        + "AND dbo.STS_History.No_STS=? ");
                ps.setString(1, No_STS);

                ResultSet rs = ps.executeQuery();
                int jumlahData = 0;
                if (rs.next()) {
                    jumlahData = rs.getInt("X");
                }

                ps.close();
                rs.close();

                if (jumlahData == 0) {
                    koneksi.rollback();
                    koneksi.close();
                    pesan.set(39, "14");
                    return;
                }

                // This uses the same Status_Bayar=1 condition as the count, so only the counted
                // rows are set unpaid, with Kode_Pengesahan, Kode_Cab, Nama_Channel, Tgl_Bayar and
                // kode_terminal cleared.
                String sql = "UPDATE dbo.STS_History SET "
                        + "dbo.STS_History.Status_Bayar=0, "
                        + "dbo.STS_History.Kode_Pengesahan=NULL, "
                        + "dbo.STS_History.Kode_Cab=NULL, "
                        + "dbo.STS_History.Nama_Channel=NULL, "
                        + "dbo.STS_History.Tgl_Bayar=NULL, "
                        + "dbo.STS_History.kode_terminal=NULL "
                        + "WHERE "
                        + "dbo.STS_History.Status_Bayar=1 "
                        + "AND dbo.STS_History.No_STS=? ";

                ps = koneksi.prepareStatement(sql);
                ps.setString(1, No_STS);
                ps.executeUpdate();
                koneksi.commit();

                ps.close();
            } else {
                // Positions 1–2, 3–4, 5–7, 8–10, 11–13, 14–17 and 18 give the seven key columns;
                // for example 351501000100200010 splits into 35, 15, 010, 001, 002, 0001 and 0.
                String propinsi = Utility.potong(No_STS, 1, 2);
                String dati2 = Utility.potong(No_STS, 3, 4);
                String kecamatan = Utility.potong(No_STS, 5, 7);
                String kelurahan = Utility.potong(No_STS, 8, 10);
                String blok = Utility.potong(No_STS, 11, 13);
                String urut = Utility.potong(No_STS, 14, 17);
                String jns_op = Utility.potong(No_STS, 18, 18);
                koneksi.setAutoCommit(false);

                Properties properties = new Properties();
                // The file is read from the working directory on each reversal; if it is missing,
                // the exception ends in response 91.
                try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }
                String jns_field_tbl_pemby = "";
                jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");

                // Both sides of the approval-code comparison are trimmed, so padding in field 48
                // or in NO_TRANSAKSI_BYR_SPPT_BANK does not prevent a match.
                PreparedStatement ps = koneksi.prepareStatement("SELECT COUNT(*) AS X FROM "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT WHERE "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND "
                        + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND "
                        + "TRIM(IPROTAXPBB.PEMBAYARAN_SPPT.NO_TRANSAKSI_BYR_SPPT_BANK)=? ");

                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, kodePengesahan.trim());

                ResultSet rs = ps.executeQuery();
                int jlhData = 0;
                if (rs.next()) {
                    jlhData = rs.getInt("X");
                }

                // The early return leaves 14 in field 39 because it skips the 00 set at the end of
                // the method.
                if (jlhData == 0) {
                    koneksi.rollback();
                    ps.close();
                    koneksi.close();
                    pesan.set(39, "14");
                    return;
                }
                ps.close();
                rs.close();
                String TahunPajak = "";
                // The tax year is not in field 48, so it is taken from the matched payment row;
                // when several rows match, only the first row's THN_PAJAK_SPPT is used below.
                ps = koneksi.prepareStatement("SELECT * FROM IPROTAXPBB.PEMBAYARAN_SPPT "
                            + "WHERE "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND "
                            + "TRIM(IPROTAXPBB.PEMBAYARAN_SPPT.NO_TRANSAKSI_BYR_SPPT_BANK)=? ");
                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, kodePengesahan.trim());
                rs = ps.executeQuery();
                if(rs.next()){
                      TahunPajak = rs.getString("THN_PAJAK_SPPT");
                }
                ps.close();
                rs.close();
                
                

                // The year condition keeps rows with the same key and approval code under other
                // years out of the delete.
                ps = koneksi.prepareStatement("DELETE FROM "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT "
                            + "WHERE "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND "
                            + "IPROTAXPBB.PEMBAYARAN_SPPT.THN_PAJAK_SPPT=? AND "
                            + "TRIM(IPROTAXPBB.PEMBAYARAN_SPPT.NO_TRANSAKSI_BYR_SPPT_BANK)=? ");
                
                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, TahunPajak);
                ps.setString(9, kodePengesahan.trim());

                ps.executeUpdate();
                
                ps.close();

                String sql = "";
                // This runs in the same transaction as the delete, so neither change is committed
                // until the commit below.
                sql = "UPDATE IPROTAXPBB.SPPT "
                        + "SET STATUS_PEMBAYARAN_SPPT=0 "
                        + "WHERE "
                        + "IPROTAXPBB.SPPT.KD_PROPINSI=? AND "
                        + "IPROTAXPBB.SPPT.KD_DATI2=? AND "
                        + "IPROTAXPBB.SPPT.KD_KECAMATAN=? AND "
                        + "IPROTAXPBB.SPPT.KD_KELURAHAN=? AND "
                        + "IPROTAXPBB.SPPT.KD_BLOK=? AND "
                        + "IPROTAXPBB.SPPT.NO_URUT=? AND "
                        + "IPROTAXPBB.SPPT.KD_JNS_OP=? AND "
                        + "IPROTAXPBB.SPPT.THN_PAJAK_SPPT=?";

                ps = koneksi.prepareStatement(sql);
                ps.setString(1, propinsi);
                ps.setString(2, dati2);
                ps.setString(3, kecamatan);
                ps.setString(4, kelurahan);
                ps.setString(5, blok);
                ps.setString(6, urut);
                ps.setString(7, jns_op);
                ps.setString(8, TahunPajak);

                ps.executeUpdate();
                koneksi.commit();
                ps.close();
                pesan.set(39, "00");

            }

            // This is reached only after a commit on either path, so 00 means the reversal was
            // written.
            koneksi.close();
            pesan.set(39, "00");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading, deleting or updating is reported as 91, and what was
            // written before it is rolled back.
            pesan.set(39, "91");
            DbAkses.batalkan(koneksi);
        }

    }
}
