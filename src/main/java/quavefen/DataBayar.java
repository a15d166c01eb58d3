/*
 * Plain field holder with package access and no methods; callers set and read the payment values
 * directly.
 */
package quavefen;

class DataBayar {
    long denda;
    String Tanggal_Transaksi;
    long pokok;
    String Nama_WP_WR;
    String Alamat_WP_WR;
    String tgl_Masa_Pajak;
    String mataAnggaran;
    String Uraian;
    String noSkpSkr;
    String nopNpwpdNpwpr;
    int pembayaranKe;
    String thnPajak;
}
