package quavefen;

/**
 * Fixed-width text helpers for the field 48 layouts.
 */
public class Utility {

    /**
     * Characters awal..akhir, 1-based and inclusive. A shorter text is padded with spaces first,
     * so the result is always akhir - awal + 1 characters long.
     */
    public static String potong(String teks, int awal, int akhir) {
        // Example: potong("ABC", 2, 5) pads the text to "ABC  " and gives "BC  ". An awal below 1
        // makes substring throw.
        return padAkhir(akhir, " ", teks).substring(awal - 1, akhir);
    }

    /** Pads on the left with isi up to panjang characters; a longer text is not cut, a null one counts as empty. */
    public static String padAwal(int panjang, String isi, String teks) {
        StringBuilder hasil = new StringBuilder(teks == null ? "" : teks);
        while (hasil.length() < panjang) {
            // A multi-character isi can overshoot panjang, because the loop stops only once the
            // length is reached.
            hasil.insert(0, isi);
        }
        return hasil.toString();
    }

    /** Pads on the right with isi up to panjang characters; a longer text is not cut, a null one counts as empty. */
    public static String padAkhir(int panjang, String isi, String teks) {
        StringBuilder hasil = new StringBuilder(teks == null ? "" : teks);
        while (hasil.length() < panjang) {
            hasil.append(isi);
        }
        return hasil.toString();
    }

    /** The NOP's two-digit tax year as four digits: "25" gives "2025". */
    public static String editTahun(String tahun) {
        // Any two digits map into 2000 to 2099, so "99" gives "2099".
        return "20" + tahun;
    }
}
