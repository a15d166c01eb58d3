/*
 * Handles ISO 8583 messages for local tax bills through jPOS ISOMsg objects. proses reads the
 * processing code in bit 3 and hands the message to one of two inquiry handlers or two payment
 * handlers, each of which rewrites bit 39, bit 48 and sometimes bit 62 in place. An inquiry looks
 * the bill up in one of two places: 21-character numbers go to the STS_History table, and shorter
 * object numbers go to the SPPT tables, where a late penalty is computed. It then answers with a
 * fixed-width bit 48 text. A successful inquiry caches that text, plus tax year, payment number
 * and optionally a transaction timestamp, in a static map keyed by the raw 21-character number. A
 * later payment must find its entry, parses the amounts back out by position, writes in one
 * transaction and drops the entry after commit; 360000 pairs with 560000 through mappingNoSts, and
 * 360001 pairs with 560001 through mappingNoStsForce.
 */
package quavefen;

import static quavefen.Utility.editTahun;
import static quavefen.Utility.padAkhir;
import static quavefen.Utility.padAwal;
import static quavefen.Utility.potong;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;

/**
 * Holds only static state and static methods, so every message handled in the process shares the
 * two caches below. Settings are read from database.properties, resolved against the process
 * working directory, each time a handler or lookup needs them, so edits to that file apply to the
 * next message without a restart.
 */
public class PemrosesTransaksi {

    /**
     * Cache linking a 360000 inquiry to its 560000 payment. The key is the untrimmed first 21
     * characters of the inquiry's bit 48. The value is the 246-character inquiry answer followed
     * by db.thnPajak and db.pembayaranKe, which prosesPayment reads back at positions 247–250 and
     * 251. A successful (00) inquiry overwrites the entry, and only a committed payment removes
     * it.
     */
    public static HashMap<String, String> mappingNoSts = new HashMap<>();
	/**
	 * Same role as mappingNoSts for the 360001/560001 pair, with one addition: after the payment
	 * number it holds DataBayar.Tanggal_Transaksi from position 252. prosesPayment2 parses that as
	 * the arrival and booking date. The two maps are separate, so an entry made by one inquiry
	 * code is never visible to the other payment code.
	 */
	public static HashMap<String, String> mappingNoStsForce = new HashMap<>();
	
	/**
	 * Returns the same ISOMsg it was given, changed in place, so a caller may use either
	 * reference. ISOException from the handlers' own set calls propagates to the caller.
	 * Exceptions inside each handler's try block are turned into a response code instead.
	 */
	public static ISOMsg proses(ISOMsg pesan)  throws ISOException{
		String proccode = pesan.getString(3); 
		
		// Only these four exact six-digit codes are handled. Any other bit 3 gets response 57 in
		// bit 39, and bit 48 stays as received.
		if(proccode.equals("360000")){
			prosesInquiry(pesan);
		} else if (proccode.equals("560000")){
			prosesPayment(pesan);
		} else if (proccode.equals("560001")){
			prosesPayment2(pesan);
		} else if (proccode.equals("360001")){
			prosesInquiry2(pesan);
		} else{
			// Transaksi tidak dikenal
			pesan.set(39, "57");
		}		
		
		return pesan;
	}	
	
	/**
	 * Inquiry for 360000. It reads the bill number from the first 21 characters of bit 48 and
	 * picks a lookup by the number's trimmed length. It then maps the returned pokok to a
	 * response: 0 gives 88 with the details and a zero fee, -1 gives 14, -2 gives 91. Any other
	 * value gives 00 with the channel fee, sets bit 62 and stores a cache entry. Any exception
	 * caught here, such as a missing bit 48 or properties file, ends in 14.
	 */
	private static void prosesInquiry(ISOMsg pesan) throws ISOException {
		
		try{
                        // jPOS getString returns null when bit 48 is absent, so the toString call
                        // then throws and the catch answers 14.
                        String pesanTeks = pesan.getString(48).toString();    
                        // Kept untrimmed on purpose: these same 21 characters start the answer and
                        // become the cache key. Padding spaces are part of the key, so the payment
                        // must send the number padded exactly as the inquiry did.
                        String No_STS = potong(pesanTeks,1,21);
                        DataBayar db=null;
                        
                    // A number whose trimmed length is 21 or more is an STS bill and goes to
                    // hitungDenda. Anything shorter is treated as an object number plus year and
                    // goes to hitungDenda1, which answers -1 when it is under 20 characters.
                    if(No_STS.trim().length()>=21){
                         db = hitungDenda(No_STS);
                    }else{
                         db = hitungDenda1(No_STS);
                    }
                  
                      
                       // pokok 0 means nothing is owed. hitungDenda returns it for a row whose
                       // Status_Bayar is not 0, and hitungDenda1 when the outstanding tax rounds
                       // to 0. The bill details are still sent so the channel can show them.
                       if(db.pokok==0){
                           StringBuffer respon = new StringBuffer(No_STS);
                           
                           // padAkhir followed by substring(0,n) makes every field exactly n
                           // characters. Short values get trailing spaces and long ones are cut,
                           // e.g. a 60-character Uraian keeps its first 50. This keeps each field
                           // at a fixed position that the payment parser depends on.
                           db.Nama_WP_WR=padAkhir(30, " ", db.Nama_WP_WR);
                           db.Alamat_WP_WR=padAkhir(45, " ",db.Alamat_WP_WR);
                           db.mataAnggaran=padAkhir(9, " ", db.mataAnggaran);
                           db.Uraian=padAkhir(50, " ", db.Uraian);	
                           db.noSkpSkr=padAkhir(20, " ", db.noSkpSkr);	
                           db.nopNpwpdNpwpr=padAkhir(25, " ", db.nopNpwpdNpwpr);	
                           db.tgl_Masa_Pajak=padAkhir(10, " ", db.tgl_Masa_Pajak);	
                           
                           // The cut guarantees the width even when a column value is longer than
                           // its slot; a longer field would shift pokok, denda and fee away from
                           // the offsets prosesPayment reads.
                           db.Nama_WP_WR=db.Nama_WP_WR.substring(0,30);
                           db.Alamat_WP_WR=db.Alamat_WP_WR.substring(0,45);
                           db.mataAnggaran=db.mataAnggaran.substring(0,9);
                           db.Uraian=db.Uraian.substring(0,50);
                           db.noSkpSkr=db.noSkpSkr.substring(0,20);
                           db.nopNpwpdNpwpr=db.nopNpwpdNpwpr.substring(0,25);
                           db.tgl_Masa_Pajak=db.tgl_Masa_Pajak.substring(0,10);
                           
                           // After the 21-character number the text fields run nopNpwpdNpwpr 25,
                           // Nama_WP_WR 30, Alamat_WP_WR 45, mataAnggaran 9, Uraian 50,
                           // tgl_Masa_Pajak 10, noSkpSkr 20. That is 21+25+30+45+9+50+10+20 = 210
                           // characters before the amounts.
                           respon.append(db.nopNpwpdNpwpr);//No_WP
		
                           respon.append(db.Nama_WP_WR);//Nama_WP
                           
                           respon.append(db.Alamat_WP_WR);//Alamat_WP
                           
                           respon.append(db.mataAnggaran);//Mata_Anggaran
                           
                           respon.append(db.Uraian);//Uraian
                           
                           respon.append(db.tgl_Masa_Pajak);//Tgl_Masa_Pajak
                                                              
                           respon.append(db.noSkpSkr);//NO_SKP_Skr
                           
                            // pokok is 0 in this branch, so this 12-digit field is all zeros;
                            // denda follows in the next 12 characters, zero-padded on the left.
                            respon.append(padAwal(12,"0",db.pokok+"")); //pokok
                           
                            respon.append(padAwal(12,"0",db.denda+""));//denda
                           
                            // No fee is charged when nothing is owed; the literal zeros keep this
                            // answer at 246 characters, the same length as a 00 answer.
                            respon.append("000000000000");//fee
                            
                           // This branch neither sets bit 62 nor adds or removes a cache entry, so
                           // no payment can be built from this inquiry's result.
                           pesan.set(39, "88");
                           pesan.set(48, respon.toString());
                           
                       }else if(db.pokok==-1){
                              // -1 comes from a lookup that found no matching row, or from an
                              // object number shorter than 20 characters; bit 48 is returned as
                              // received.
                              pesan.set(39, "14"); 
                      
                      }else if (db.pokok==-2) {
                          // -2 is set by the lookups' own catch blocks, so database, parsing and
                          // configuration errors inside them surface as 91 rather than reaching
                          // the catch below.
                          pesan.set(39, "91");
                      }else{
                           
                           // Outstanding bill: the same fields are built as in the 88 branch, but
                           // the fee comes from the properties for the channel in bit 18.
                           StringBuffer respon = new StringBuffer(No_STS);
                           
                           db.Nama_WP_WR=padAkhir(30, " ", db.Nama_WP_WR);
                           db.Alamat_WP_WR=padAkhir(45, " ",db.Alamat_WP_WR);
                           db.mataAnggaran=padAkhir(9, " ", db.mataAnggaran);
                           db.Uraian=padAkhir(50, " ", db.Uraian);	
                           db.noSkpSkr=padAkhir(20, " ", db.noSkpSkr);	
                           db.nopNpwpdNpwpr=padAkhir(25, " ", db.nopNpwpdNpwpr);	
                           db.tgl_Masa_Pajak=padAkhir(10, " ", db.tgl_Masa_Pajak);	
                           
                           db.Nama_WP_WR=db.Nama_WP_WR.substring(0,30);
                           db.Alamat_WP_WR=db.Alamat_WP_WR.substring(0,45);
                           db.mataAnggaran=db.mataAnggaran.substring(0,9);
                           db.Uraian=db.Uraian.substring(0,50);
                           db.noSkpSkr=db.noSkpSkr.substring(0,20);
                           db.nopNpwpdNpwpr=db.nopNpwpdNpwpr.substring(0,25);
                           db.tgl_Masa_Pajak=db.tgl_Masa_Pajak.substring(0,10);
                           
                          respon.append(db.nopNpwpdNpwpr);//No_WP
                           
                          respon.append(db.Nama_WP_WR);//Nama_WP
                           
                          respon.append(db.Alamat_WP_WR);//Alamat_WP
                           
                          respon.append(db.mataAnggaran);//Mata_Anggaran
                           
                          respon.append(db.Uraian);//Uraian
                           
                          respon.append(db.tgl_Masa_Pajak);//Tgl_Masa_Pajak
                           
                          respon.append(db.noSkpSkr);//NO_SKP_Skr
                           
                          // Amounts are whole numbers zero-padded to 12 digits. For example, pokok
                          // 150000 and denda 6000 become 000000150000 and 000000006000, at
                          // characters 211–222 and 223–234, where prosesPayment parses them back.
                          respon.append(padAwal(12,"0",db.pokok+"")); //pokok
                           
                          respon.append(padAwal(12,"0",db.denda+""));//denda
                           
                          // Properties are loaded anew for each outstanding inquiry; if
                          // database.properties cannot be opened, the exception reaches the catch
                          // and the answer is 14 instead of 00.
                          Properties properties = new Properties();
                          try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }
                          
                          String namaPemda="";
                          // nama_pemda goes out in bit 62, padded or cut to exactly 30 characters
                          // like the bit 48 fields.
                          namaPemda=properties.getProperty("nama_pemda");
                          namaPemda=padAkhir(30," ", namaPemda);
                          namaPemda=namaPemda.substring(0, 30);
                          
                          pesan.set(62,namaPemda);
                          
                          String nomFee="";
                          // Bit 18 chooses the fee key: 7010 uses nom_fee_atm, 7012 nom_fee_tel,
                          // 7016 nom_fee_sms, and every other code nom_fee_other. Only these three
                          // codes get their own fee, even though prosesPayment names many more
                          // channels.
                          if(pesan.getString(18).equals("7010")){
                              nomFee=properties.getProperty("nom_fee_atm");
                          }else if (pesan.getString(18).equals("7012")){
                              nomFee=properties.getProperty("nom_fee_tel");
                          }else if (pesan.getString(18).equals("7016")){
                              nomFee=properties.getProperty("nom_fee_sms");
                          }else{
                              nomFee=properties.getProperty("nom_fee_other");
                          }
                          
                          // Concatenating with an empty string turns a missing key's null into the
                          // text null before padding. A configured 2500 becomes 000000002500, at
                          // characters 235–246; the payment later echoes this cached fee rather
                          // than re-reading the file.
                          respon.append(padAwal(12,"0",nomFee+"")); //fee
                              
                              
                           // Response 00 with the 246-character answer; the cache entry below
                           // starts with exactly this text, so the payment uses the amounts the
                           // channel was shown.
                           pesan.set(39, "00");
                           pesan.set(48, respon.toString());    
                           
                            // put on the next line would replace an older value for this key
                            // anyway; together they leave only the latest inquiry's figures for a
                            // payment to use.
                            mappingNoSts.remove(No_STS);//hapuskan data lama
		
                           
                           // Appends the tax year and payment number after the 246-character
                           // answer; prosesPayment reads them at 247–250 and 251. For STS_History
                           // bills, hitungDenda does not set these two DataBayar fields, so their
                           // starting values are appended.
                           mappingNoSts.put(No_STS, respon.toString()+db.thnPajak+db.pembayaranKe);
                           // Bars around the value make trailing spaces visible in the console
                           // output.
                           System.out.println("mappingNoSts.get(No_STS)=|"+mappingNoSts.get(No_STS)+"|");
                                
                      }
                         
                }catch(Exception e){
                        // The stack trace goes to standard error and the answer becomes 14. Bits
                        // set before the failure, such as bit 62, stay in the message.
                        e.printStackTrace();
                        pesan.set(39, "14"); 
                }	
		
	}	

      /**
       * Inquiry for 360001. It uses the same branches, response codes and 246-character layout as
       * prosesInquiry. When bit 48 carries more than the 21-character number, the rest is treated
       * as a transaction timestamp and hitungDenda2 computes the penalty up to that date instead
       * of today. The success entry goes into mappingNoStsForce and also carries
       * Tanggal_Transaksi.
       */
      private static void prosesInquiry2(ISOMsg pesan) throws ISOException {
		
		try{
                        String pesanTeks = pesan.getString(48).toString();    
                        String No_STS = potong(pesanTeks,1,21);
                        DataBayar db=null;
                        
                       
                        
                    // The test is on the raw bit 48 length, not the trimmed number. For example,
                    // 18-digit NOP + 2-digit year + a space (21) + a 19-character timestamp gives
                    // length 40 and goes to hitungDenda2, while exactly 21 characters uses the
                    // 360000 rules.
                    if(pesanTeks.length()>21){
                         db = hitungDenda2(pesanTeks);
                    }else{
                        // Without a timestamp the choice matches prosesInquiry: 21 or more trimmed
                        // characters go to STS_History, and shorter numbers go to hitungDenda1,
                        // which stores the literal Normal as Tanggal_Transaksi.
                        if (No_STS.trim().length()>=21)
                         db = hitungDenda(No_STS);
                        else
                         db = hitungDenda1(No_STS);
                    }
                  
                      
                       // Nothing owed: the same 88 answer as prosesInquiry, with a zero fee and
                       // the force cache left untouched.
                       if(db.pokok==0){
                           StringBuffer respon = new StringBuffer(No_STS);
                           
                           // Same pad-then-cut step as prosesInquiry, keeping each field at its
                           // fixed width and position.
                           db.Nama_WP_WR=padAkhir(30, " ", db.Nama_WP_WR);
                           db.Alamat_WP_WR=padAkhir(45, " ",db.Alamat_WP_WR);
                           db.mataAnggaran=padAkhir(9, " ", db.mataAnggaran);
                           db.Uraian=padAkhir(50, " ", db.Uraian);	
                           db.noSkpSkr=padAkhir(20, " ", db.noSkpSkr);	
                           db.nopNpwpdNpwpr=padAkhir(25, " ", db.nopNpwpdNpwpr);	
                           db.tgl_Masa_Pajak=padAkhir(10, " ", db.tgl_Masa_Pajak);	
                           
                           db.Nama_WP_WR=db.Nama_WP_WR.substring(0,30);
                           db.Alamat_WP_WR=db.Alamat_WP_WR.substring(0,45);
                           db.mataAnggaran=db.mataAnggaran.substring(0,9);
                           db.Uraian=db.Uraian.substring(0,50);
                           db.noSkpSkr=db.noSkpSkr.substring(0,20);
                           db.nopNpwpdNpwpr=db.nopNpwpdNpwpr.substring(0,25);
                           db.tgl_Masa_Pajak=db.tgl_Masa_Pajak.substring(0,10);
                           
                           respon.append(db.nopNpwpdNpwpr);//No_WP
		
                           respon.append(db.Nama_WP_WR);//Nama_WP
                           
                           respon.append(db.Alamat_WP_WR);//Alamat_WP
                           
                           respon.append(db.mataAnggaran);//Mata_Anggaran
                           
                           respon.append(db.Uraian);//Uraian
                           
                           respon.append(db.tgl_Masa_Pajak);//Tgl_Masa_Pajak
                                                              
                           respon.append(db.noSkpSkr);//NO_SKP_Skr
                           
                            // Zero-padded 12-digit amounts, in the same positions the payment
                            // parser expects.
                            respon.append(padAwal(12,"0",db.pokok+"")); //pokok
                           
                            respon.append(padAwal(12,"0",db.denda+""));//denda
                           
                            respon.append("000000000000");//fee
                            
                           // 88 here also leaves bit 62 unset.
                           pesan.set(39, "88");
                           pesan.set(48, respon.toString());
                           
                       }else if(db.pokok==-1){
                              // -1 (no row, or a number too short) answers 14, and -2 from a
                              // lookup's catch answers 91, as in prosesInquiry.
                              pesan.set(39, "14"); 
                      
                      }else if (db.pokok==-2) {
                          pesan.set(39, "91");
                      }else{
                           
                           // Outstanding bill: same answer and fee selection as the 00 branch of
                           // prosesInquiry.
                           StringBuffer respon = new StringBuffer(No_STS);
                           
                           db.Nama_WP_WR=padAkhir(30, " ", db.Nama_WP_WR);
                           db.Alamat_WP_WR=padAkhir(45, " ",db.Alamat_WP_WR);
                           db.mataAnggaran=padAkhir(9, " ", db.mataAnggaran);
                           db.Uraian=padAkhir(50, " ", db.Uraian);	
                           db.noSkpSkr=padAkhir(20, " ", db.noSkpSkr);	
                           db.nopNpwpdNpwpr=padAkhir(25, " ", db.nopNpwpdNpwpr);	
                           db.tgl_Masa_Pajak=padAkhir(10, " ", db.tgl_Masa_Pajak);	
                           
                           db.Nama_WP_WR=db.Nama_WP_WR.substring(0,30);
                           db.Alamat_WP_WR=db.Alamat_WP_WR.substring(0,45);
                           db.mataAnggaran=db.mataAnggaran.substring(0,9);
                           db.Uraian=db.Uraian.substring(0,50);
                           db.noSkpSkr=db.noSkpSkr.substring(0,20);
                           db.nopNpwpdNpwpr=db.nopNpwpdNpwpr.substring(0,25);
                           db.tgl_Masa_Pajak=db.tgl_Masa_Pajak.substring(0,10);
                           
                          respon.append(db.nopNpwpdNpwpr);//No_WP
                           
                          respon.append(db.Nama_WP_WR);//Nama_WP
                           
                          respon.append(db.Alamat_WP_WR);//Alamat_WP
                           
                          respon.append(db.mataAnggaran);//Mata_Anggaran
                           
                          respon.append(db.Uraian);//Uraian
                           
                          respon.append(db.tgl_Masa_Pajak);//Tgl_Masa_Pajak
                           
                          respon.append(db.noSkpSkr);//NO_SKP_Skr
                           
                          // pokok and denda come from hitungDenda2 when a timestamp was sent, so
                          // the penalty reflects the transaction date rather than today.
                          respon.append(padAwal(12,"0",db.pokok+"")); //pokok
                           
                          respon.append(padAwal(12,"0",db.denda+""));//denda
                           
                          // Properties are read again here; a missing file throws and the catch
                          // answers 14.
                          Properties properties = new Properties();
                          try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }
                          
                          String namaPemda="";
                          namaPemda=properties.getProperty("nama_pemda");
                          namaPemda=padAkhir(30," ", namaPemda);
                          namaPemda=namaPemda.substring(0, 30);
                          
                          // Bit 62 carries nama_pemda fitted to 30 characters, as in
                          // prosesInquiry.
                          pesan.set(62,namaPemda);
                          
                          String nomFee="";
                          // Same bit 18 to fee-key mapping as prosesInquiry, with nom_fee_other
                          // for any code other than 7010, 7012 or 7016.
                          if(pesan.getString(18).equals("7010")){
                              nomFee=properties.getProperty("nom_fee_atm");
                          }else if (pesan.getString(18).equals("7012")){
                              nomFee=properties.getProperty("nom_fee_tel");
                          }else if (pesan.getString(18).equals("7016")){
                              nomFee=properties.getProperty("nom_fee_sms");
                          }else{
                              nomFee=properties.getProperty("nom_fee_other");
                          }
                          
                          respon.append(padAwal(12,"0",nomFee+"")); //fee
                              
                              
                           // 00 with the 246-character answer, which also starts the force cache
                           // value below.
                           pesan.set(39, "00");
                           pesan.set(48, respon.toString());    
                           
                            mappingNoStsForce.remove(No_STS);//hapuskan data lama
		
                           
                           // Force cache value: the answer, tax year at 247–250, payment number at
                           // 251, then Tanggal_Transaksi from 252. From hitungDenda2 that is the
                           // 19 characters from bit 48 positions 22–40; prosesPayment2 later
                           // parses it with yyyy-MM-dd hh:mm:ss.
                           mappingNoStsForce.put(No_STS, respon.toString()+db.thnPajak+db.pembayaranKe+db.Tanggal_Transaksi);
                           System.out.println("mappingNoStsforce.get(No_STS)=|"+mappingNoStsForce.get(No_STS)+"|");
                                
                      }
                         
                }catch(Exception e){
                        e.printStackTrace();
                        // Any exception answers 14; the force cache is not touched on this path.
                        pesan.set(39, "14"); 
                }	
		
	}	
      
	/**
	 * Payment for 560000, accepted only after a 360000 inquiry for the same raw 21-character
	 * number. Amounts, tax year, payment number and fee come from the cached inquiry text, not
	 * from this request, so the channel pays what it was quoted. From the request it takes the
	 * approval code and branch code in bit 48, the terminal in bit 41, and time and month-day in
	 * bits 12 and 13. All writes run on one connection with auto-commit off and are committed
	 * before 00 is set.
	 */
	private static void prosesPayment(ISOMsg pesan) throws ISOException {

          // Marks entry into the payment path in the jPOS log; prosesPayment2 logs the same text.
          Logger.log(new LogEvent("masuk payment"));
		
		// Declared outside the try so the catch can pass it to DbAkses.batalkan; it is still null
		// if the failure happens before the connection is fetched.
		Connection koneksi=null;
		try {
                        String pesanTeks = pesan.getString(48).toString();    
                        // The trimmed number drives length tests, SQL parameters and the reply.
                        // The untrimmed No_STSHash is used only as the cache key, matching how the
                        // inquiry stored it.
                        String No_STS = potong(pesanTeks,1,21).trim();
                        String No_STSHash = potong(pesanTeks,1,21);
                        // The approval code is the 16 characters at 22–37 and the branch code the
                        // 3 at 38–40, both directly after the 21-character number.
                        String kodePengesahan = potong(pesanTeks,22,37);
                        String kodeCabang = potong(pesanTeks,38,40);
                        // Terminal id from bit 41, trimmed; it is written to STS_History only.
                        String kodeTerminal = pesan.getString(41).trim();                                               
                        
                        String namaChannel="";
                	
                        String strTahunPajakSppt = "";
			String strPembayaranKe = "";
                        
                      // The map is consulted twice with the same key. A null answers 14 without
                      // touching the database, which blocks payments with no matching inquiry or
                      // with an entry already used.
                      String StringBit48Query=mappingNoSts.get(No_STSHash);
                      System.out.println("Isi=|"+StringBit48Query+"|");
                      if (mappingNoSts.get(No_STSHash)==null){
                          System.out.println("blm pernah inquiry :|"+No_STSHash+"|" );
                          pesan.set(39, "14");
                          
                      }else{
                  
                          
                          // Offsets follow the inquiry layout: 210 text characters, then pokok
                          // 211–222, denda 223–234, fee 235–246, year 247–250 and payment number
                          // 251. Cached 000000150000 and 000000006000 parse to 150000 and 6000.
                          long longPokok = Long.parseLong(potong(StringBit48Query, 211, 222));
                          long longDenda = Long.parseLong(potong(StringBit48Query, 223, 234));                            
                          strTahunPajakSppt = potong(StringBit48Query,247,250);  
                          strPembayaranKe = potong(StringBit48Query,251,251);
			 
			// Auto-commit is switched off so the STS_History update, or the SPPT insert and
			// update, are held until the commit below instead of applying one by one.
			koneksi=DbAkses.getDbAkses().koneksi;
                        koneksi.setAutoCommit(false);
                           
                           // The fee is echoed from characters 235–246 of the cached text, so a
                           // change to the properties between inquiry and payment does not change
                           // it.
                           String nomFee=potong(StringBit48Query, 235, 246);
                           // Bit 18 is mapped to a label that only the STS_History update stores
                           // in Nama_Channel; any code not listed gets LAINNYA. The same list
                           // appears in prosesPayment2 and the per-channel property branches
                           // below, so a new channel code has to be added in each place.
                           if(pesan.getString(18).equals("7010")){
				namaChannel="ATM";
                          }else if (pesan.getString(18).equals("7012")){
				namaChannel="TELLER";
                           }else if (pesan.getString(18).equals("7016")){
				namaChannel="SMS";
                           }else if (pesan.getString(18).equals("0945")){
				namaChannel="TOKOPEDIA";
                           }else if (pesan.getString(18).equals("0982")){
				namaChannel="BUKALAPAK";
                           }else if (pesan.getString(18).equals("0978")){
				namaChannel="TRAVELOKA";
                           }else if (pesan.getString(18).equals("0903")){
				namaChannel="INDOMARET";
                           }else if (pesan.getString(18).equals("0965")){
				namaChannel="LINKAJA";
                           }else if (pesan.getString(18).equals("0802")){
				namaChannel="BILLFAZZ";
                           }else if (pesan.getString(18).equals("0930")){
				namaChannel="ALFAMART";
                           }else if (pesan.getString(18).equals("0023")){
				namaChannel="BANKUOB";
                           }else if (pesan.getString(18).equals("0200")){
				namaChannel="BANKBTN";
                           }else if (pesan.getString(18).equals("0933")){
				namaChannel="PPOBKOIN/DJI";
                           }else if (pesan.getString(18).equals("0940")){
				namaChannel="PPOBOVO";
                           }else if (pesan.getString(18).equals("0014")){
				namaChannel="BCA";
                           }else if (pesan.getString(18).equals("0819")){
				namaChannel="TELEANJAR";
                           }else if (pesan.getString(18).equals("0804")){
				namaChannel="BLIBLI";
                           }else if (pesan.getString(18).equals("0022")){
				namaChannel="CIMBNIAGA";
                           }else if (pesan.getString(18).equals("0910")){
				namaChannel="VSI";
                           }else if (pesan.getString(18).equals("0153")){
				namaChannel="BANKSINARMAS";
                           }else if (pesan.getString(18).equals("0817")){
				namaChannel="DANA";
                           }else if (pesan.getString(18).equals("0820")){
				namaChannel="SHOPEE";
                           }else if (pesan.getString(18).equals("0823")){
				namaChannel="BSI";
                           }else if (pesan.getString(18).equals("6021")){
				namaChannel="LAKUPANDAI";
                           }else if (pesan.getString(18).equals("6014")){
				namaChannel="IBINDIVIDU";
                           }else if (pesan.getString(18).equals("6022")){
				namaChannel="CMSCORP";
                           }else if (pesan.getString(18).equals("6023")){
				namaChannel="CMSKASDA";
                           }else if (pesan.getString(18).equals("1001")){
				namaChannel="GOJEK";
                           }else if (pesan.getString(18).equals("1002")){
				namaChannel="PT.POS";
                           }else if (pesan.getString(18).equals("4040")){
				namaChannel="QRIS";
                          }else{
                              namaChannel="LAINNYA";
                          }
                           
                           // STS bills (21 or more characters) need one UPDATE that marks the row
                           // paid and records approval code, bank time, branch, channel label and
                           // terminal; no amount or cached year is written here.
                           if(No_STS.trim().length()>=21){
                               
                               String sql = "UPDATE dbo.STS_History SET Status_Bayar=1, Kode_Pengesahan=?, "
						+ "Tgl_Bayar=?, Kode_Cab=?, Nama_Channel=?, Kode_Terminal=? WHERE No_STS=?";
			
				PreparedStatement ps = koneksi.prepareStatement(sql);
				
				ps.setString(1, kodePengesahan.trim());				                

				// Bit 13 carries only month and day, so the year comes from the server clock at
				// payment time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");				
				
                                 Date thnSaatIni = new Date();
                                 String thnTransaksiBank=sdf.format(thnSaatIni);
				
				// Builds the bank time as text from the current year, bit 13 (MMDD) and bit 12
				// (hhmmss). For example, 1015 and 143005 give <current year>-10-15 14:30:05, bound
				// as a string for the database to convert.
				String strWaktuTransaksiBank = thnTransaksiBank+ "-"
						+ potong(pesan.getString(13),1,2) + "-"
						+ potong(pesan.getString(13),3,4) + " "
						+ potong(pesan.getString(12),1,2) + ":"
						+ potong(pesan.getString(12),3,4) + ":"
						+ potong(pesan.getString(12),5,6);
                           
                                ps.setString(2, strWaktuTransaksiBank);
				
				ps.setString(3, kodeCabang);
                                ps.setString(4, namaChannel);
                                ps.setString(5, kodeTerminal);
                                ps.setString(6, No_STS);
                                
                                // The update runs inside the open transaction and becomes
                                // permanent only with the commit further down.
                                ps.executeUpdate();
                                
                           }else{
                           
                                // Shorter numbers are object numbers split by position: propinsi
                                // 1–2, dati2 3–4, kecamatan 5–7, kelurahan 8–10, blok 11–13, urut
                                // 14–17, jns_op 18. The two-digit year at 19–20 is not used
                                // because the tax year comes from the cache.
                                String propinsi = potong(No_STS,1,2);
                                String dati2 = potong(No_STS,3,4);
                                String kecamatan = potong(No_STS,5,7);
                                String kelurahan = potong(No_STS,8,10);
                                String blok = potong(No_STS,11,13);
                                String urut = potong(No_STS,14,17);
                                String jns_op = potong(No_STS,18,18);
                                		
                                // Loaded from the working directory for the per-channel codes and
                                // the insert switch; a missing file throws, giving 91 and a call
                                // to DbAkses.batalkan.
                                Properties properties = new Properties();
                                try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }

                                // All six settings start as empty strings, and a bit 18 code with
                                // no branch below leaves them so. A listed channel whose key is
                                // absent from the file gets null instead.
                                String kdkanwilbank="";
                                String kdkpbbbank="";
                                String kdbanktunggal="";
                                String kdbankpersepsi="";
                                String kdtp="";
                                String pegawai="";
									String jns_field_tbl_pemby = "";
                                
                                // Codes 7010, 7012 and 7016 read keys ending in atm, teller and
                                // sms. Each later branch reads the same six settings under its own
                                // suffix, which must match database.properties letter for letter.
                                if(pesan.getString(18).equals("7010")){
                                    pegawai=properties.getProperty("pegawaiatm");
                                    kdkanwilbank=properties.getProperty("kdkanwilbankatm");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankatm");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalatm");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiatm");
                                    kdtp=properties.getProperty("kdtpatm");
                                }else if (pesan.getString(18).equals("7012")){                               
                                    pegawai=properties.getProperty("pegawaiteller");
                                    kdkanwilbank=properties.getProperty("kdkanwilbankteller");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankteller");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalteller");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiteller");
                                    kdtp=properties.getProperty("kdtpteller");
                                }else if (pesan.getString(18).equals("7016")){                               
                                    pegawai=properties.getProperty("pegawaisms");
                                    kdkanwilbank=properties.getProperty("kdkanwilbanksms");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanksms");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalsms");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsisms");
                                    kdtp=properties.getProperty("kdtpsms");
								} else if (pesan.getString(18).equals("0945")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanktokpopedia");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanktokpopedia");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaltokpopedia");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsitokpopedia");
                                    kdtp=properties.getProperty("kdtptokpopedia");
                                    pegawai=properties.getProperty("pegawaitokpopedia");      
                                    
                                }else if (pesan.getString(18).equals("0982")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbukalapak");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbukalapak");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbukalapak");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibukalapak");
                                    kdtp=properties.getProperty("kdtpbukalapak");
                                    pegawai=properties.getProperty("pegawaibukalapak");                                                
                                
                                }else if (pesan.getString(18).equals("0978")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanktraveloka");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanktraveloka");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaltraveloka");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsitraveloka");
                                    kdtp=properties.getProperty("kdtptraveloka");
                                    pegawai=properties.getProperty("pegawaitraveloka");                                                
        
                                }else if (pesan.getString(18).equals("0903")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankindomaret");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankindomaret");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalindomaret");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiindomaret");
                                    kdtp=properties.getProperty("kdtpindomaret");
                                    pegawai=properties.getProperty("pegawaiindomaret");                                                
        
                                }else if (pesan.getString(18).equals("0965")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanktlinkaja");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanktlinkaja");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaltlinkaja");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsitlinkaja");
                                    kdtp=properties.getProperty("kdtptlinkaja");
                                    pegawai=properties.getProperty("pegawaitlinkaja");                                                
        
                                }else if (pesan.getString(18).equals("0802")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbillfazz");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbillfazz");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbillfazz");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibillfazz");
                                    kdtp=properties.getProperty("kdtpbillfazz");
                                    pegawai=properties.getProperty("pegawaibillfazz");                                                
                                
                                }else if (pesan.getString(18).equals("0930")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankalfamart");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankalfamart");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalalfamart");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsialfamart");
                                    kdtp=properties.getProperty("kdtpalfamart");
                                    pegawai=properties.getProperty("pegawaialfamart");                                                
        
                                }else if (pesan.getString(18).equals("0023")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbankuob");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbankuob");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbankuob");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibankuob");
                                    kdtp=properties.getProperty("kdtpbankuob");
                                    pegawai=properties.getProperty("pegawaibankuob");                                                
        
                                }else if (pesan.getString(18).equals("0200")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbankbtn");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbankbtn");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbankbtn");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibankbtn");
                                    kdtp=properties.getProperty("kdtpbankbtn");
                                    pegawai=properties.getProperty("pegawaibankbtn");                                                
        
                                }else if (pesan.getString(18).equals("0933")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankppobkoin");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankppobkoin");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalppobkoin");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsippobkoin");
                                    kdtp=properties.getProperty("kdtpppobkoin");
                                    pegawai=properties.getProperty("pegawaippobkoin");                                                
        
                                }else if (pesan.getString(18).equals("0940")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankppobovo");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankppobovo");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalppobovo");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsippobovo");
                                    kdtp=properties.getProperty("kdtpppobovo");
                                    pegawai=properties.getProperty("pegawaippobovo");                                                
        
                                }else if (pesan.getString(18).equals("0014")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbca");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbca");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbca");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibca");
                                    kdtp=properties.getProperty("kdtpbca");
                                    pegawai=properties.getProperty("pegawaibca");                                                
        
                                }else if (pesan.getString(18).equals("0819")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankteleanjar");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankteleanjar");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalteleanjar");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiteleanjar");
                                    kdtp=properties.getProperty("kdtpteleanjar");
                                    pegawai=properties.getProperty("pegawaiteleanjar");                                                
        
                                }else if (pesan.getString(18).equals("0804")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankblibli");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankblibli");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalblibli");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiblibli");
                                    kdtp=properties.getProperty("kdtpblibli");
                                    pegawai=properties.getProperty("pegawaiblibli");                                                
        
                                }else if (pesan.getString(18).equals("0022")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankcimbniaga");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankcimbniaga");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalcimbniaga");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsicimbniaga");
                                    kdtp=properties.getProperty("kdtpcimbniaga");
                                    pegawai=properties.getProperty("pegawaicimbniaga");                                                
        
                                }else if (pesan.getString(18).equals("0910")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankvsi");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankvsi");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalvsi");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsivsi");
                                    kdtp=properties.getProperty("kdtpvsi");
                                    pegawai=properties.getProperty("pegawaivsi");                                                
        
                                }else if (pesan.getString(18).equals("0153")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbanksinarmas");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbanksinarmas");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbanksinarmas");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibanksinarmas");
                                    kdtp=properties.getProperty("kdtpbanksinarmas");
                                    pegawai=properties.getProperty("pegawaibanksinarmas");                                                
        
                                }else if (pesan.getString(18).equals("0817")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankdana");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankdana");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaldana");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsidana");
                                    kdtp=properties.getProperty("kdtpdana");
                                    pegawai=properties.getProperty("pegawaidana");                                                
        
                                }else if (pesan.getString(18).equals("0820")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankshopee");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankshopee");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalshopee");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsishopee");
                                    kdtp=properties.getProperty("kdtpshopee");
                                    pegawai=properties.getProperty("pegawaishopee");                                                
        
                                }else if (pesan.getString(18).equals("0823")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbsi");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbsi");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbsi");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibsi");
                                    kdtp=properties.getProperty("kdtpbsi");
                                    pegawai=properties.getProperty("pegawaibsi");                                                
        
                                }else if (pesan.getString(18).equals("6021")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanklakupandai");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanklakupandai");
                                    kdbanktunggal=properties.getProperty("kdbanktunggallakupandai");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsilakupandai");
                                    kdtp=properties.getProperty("kdtplakupandai");
                                    pegawai=properties.getProperty("pegawailakupandai");                                                
        
                                }else if (pesan.getString(18).equals("6014")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankibindividu");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankibindividu");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalibindividu");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiibindividu");
                                    kdtp=properties.getProperty("kdtpibindividu");
                                    pegawai=properties.getProperty("pegawaiibindividu");                                                
        
                                }else if (pesan.getString(18).equals("6022")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankcmscorp");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankcmscorp");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalcmscorp");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsicmscorp");
                                    kdtp=properties.getProperty("kdtpcmscorp");
                                    pegawai=properties.getProperty("pegawaicmscorp");                                                
        
                                }else if (pesan.getString(18).equals("6023")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankcmskasda");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankcmskasda");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalcmskasda");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsicmskasda");
                                    kdtp=properties.getProperty("kdtpcmskasda");
                                    pegawai=properties.getProperty("pegawaicmskasda");                                                
        
                                }else if (pesan.getString(18).equals("1001")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankgojek");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankgojek");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalgojek");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsigojek");
                                    kdtp=properties.getProperty("kdtpgojek");
                                    pegawai=properties.getProperty("pegawaigojek");                                                
        
                                }else if (pesan.getString(18).equals("1002")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankptpos");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankptpos");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalptpos");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiptpos");
                                    kdtp=properties.getProperty("kdtpptpos");
                                    pegawai=properties.getProperty("pegawaiptpos");                                                
        
                                }else if (pesan.getString(18).equals("4040")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankqris");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankqris");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalqris");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiqris");
                                    kdtp=properties.getProperty("kdtpqris");
                                    pegawai=properties.getProperty("pegawaiqris");                                                
        
                                } 
                                
                                // Bit 62 is set only on this object-number path; STS_History
                                // payments leave it as received.
                                String namaPemda="";
                                namaPemda=properties.getProperty("nama_pemda");
                                namaPemda=padAkhir(30," ", namaPemda);
                                namaPemda=namaPemda.substring(0, 30);
                                pesan.set(62,namaPemda);
								
				// jns_field_tbl_pemby equal to 1 enables the PEMBAYARAN_SPPT insert; any other
				// value skips it, and only the SPPT status changes. If the key is missing, equals
				// is called on null, which throws and ends in 91.
				jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");
				
                                // Today's date from the server clock, used as the booking date in
                                // the insert.
                                java.sql.Date tglSekarang = new java.sql.Date(System.currentTimeMillis());
								if(jns_field_tbl_pemby.equals("1")){
                                // Positional insert of 27 values with no column list, so the order
                                // of the parameters below must follow the table's column order
                                // exactly.
                                PreparedStatement ps = koneksi.prepareStatement("INSERT INTO "
										+ "IPROTAXPBB.PEMBAYARAN_SPPT "
										+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

				ps.setString(1, propinsi);
				ps.setString(2, dati2);
				ps.setString(3, kecamatan);
				ps.setString(4, kelurahan);
				ps.setString(5, blok);
				ps.setString(6, urut);
				ps.setString(7, jns_op);
				ps.setString(8, strTahunPajakSppt);
				// Payment number from the cache, computed at inquiry as the highest recorded
				// PEMBAYARAN_SPPT_KE plus one, so a first payment is 1.
				ps.setString(9, strPembayaranKe);
                                // Amounts are bound as text. The paid total is cached pokok plus
                                // cached denda, e.g. 150000 + 6000 = 156000, and the denda column
                                // gets 6000. Later lookups subtract the summed denda from the
                                // summed total to find the tax already paid.
                                ps.setString(10, longDenda+"");
                                long totalBayar = longPokok + longDenda;
				ps.setString(11, totalBayar+"");
				ps.setString(12, null);         //tgl rekam
				ps.setString(13,"6");           //rekam oleh
                                
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");				
                                Date thnSaatIni = new Date();
                                String thnTransaksiBank=sdf.format(thnSaatIni);
				
				// Same bank-time text as the STS path: current year, bit 13 month and day, bit 12
				// time.
				String strWaktuTransaksiBank = thnTransaksiBank+ "-"
						+ potong(pesan.getString(13),1,2) + "-"
						+ potong(pesan.getString(13),3,4) + " "
						+ potong(pesan.getString(12),1,2) + ":"
						+ potong(pesan.getString(12),3,4) + ":"
						+ potong(pesan.getString(12),5,6);
                             
                                
                                // The text is parsed back into a Date so it can be bound with
                                // setDate as the arrival date; a malformed bit 12 or 13 throws
                                // ParseException here and the payment answers 91.
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");	
                                Date date = sdf1.parse(strWaktuTransaksiBank);
                                java.sql.Date waktuTrans = new java.sql.Date(date.getTime());
                                
				ps.setDate(14, waktuTrans);		//tgl datang
				ps.setString(15, kdbanktunggal);
				ps.setString(16, kdbankpersepsi);
				ps.setString(17, kdtp);
				ps.setString(18, null);		//username
				ps.setString(19, null);		//no_cc
				ps.setString(20, kodePengesahan.trim());	//kode pengesahan
					
				// The booking date is the server's today; prosesPayment2 uses the inquiry
				// timestamp here instead.
				ps.setDate(21, tglSekarang);		//tgl buku
                                // trim is called on the channel's pegawai setting; if that key is
                                // missing for a listed channel, the null throws and the payment
                                // ends in 91.
                                ps.setString(22, pegawai.trim());		//username pembuku
				ps.setString(23, null);     // thn buku
				ps.setString(24, kodeCabang); // kd_cabang_bank_tunggal
					
				ps.setString(25, null);		//kd_cabang_bank_persepsi
				ps.setString(26, null);		//no_skb
				ps.setString(27, null);		//einvoice_no
                                    
				ps.executeUpdate();
								}
								String sql = "";
                                                           
				// Marks the object and tax year as paid by setting STATUS_PEMBAYARAN_SPPT to 1.
				// This runs whether or not the insert is enabled. The lookups exclude only status
				// 2, so later inquiries still find this row and rely on PEMBAYARAN_SPPT sums to
				// see it as paid.
				sql = "UPDATE IPROTAXPBB.SPPT SET STATUS_PEMBAYARAN_SPPT=1 "
						+ "WHERE "
						+ "IPROTAXPBB.SPPT.KD_PROPINSI=? AND "
						+ "IPROTAXPBB.SPPT.KD_DATI2=? AND "
						+ "IPROTAXPBB.SPPT.KD_KECAMATAN=? AND "
						+ "IPROTAXPBB.SPPT.KD_KELURAHAN=? AND "
						+ "IPROTAXPBB.SPPT.KD_BLOK=? AND "
						+ "IPROTAXPBB.SPPT.NO_URUT=? AND "
						+ "IPROTAXPBB.SPPT.KD_JNS_OP=? AND "
						+ "IPROTAXPBB.SPPT.THN_PAJAK_SPPT=?";

				PreparedStatement ps = koneksi.prepareStatement(sql);
				
				ps.setString(1, propinsi);
				ps.setString(2, dati2);
				ps.setString(3, kecamatan);
				ps.setString(4, kelurahan);
				ps.setString(5, blok);
				ps.setString(6, urut);
				ps.setString(7, jns_op);
				ps.setString(8, strTahunPajakSppt);
				
				ps.executeUpdate();
                           }
                                // Reply bit 48 is the number padded to 21, approval code padded to
                                // 16, branch padded to 3, then the 12-digit fee: 52 characters
                                // when the number fills its 21.
                                StringBuffer respon = new StringBuffer();
                                // Restores the 21-character width from the trimmed number: an
                                // 18-character object number gets three spaces, a 20-character one
                                // gets one, and 21 or more are sent unchanged.
                                if(No_STS.trim().length()<=18){
                                        respon.append(No_STS+"   ");//No_STS
                                }else if(No_STS.trim().length()==20){
                                        respon.append(No_STS+" ");//No_STS
                                }else if(No_STS.trim().length()>=21){
                                        respon.append(No_STS);//No_STS
                                }
				
				respon.append(padAkhir(16,  " ",  kodePengesahan) );
				
				respon.append(padAkhir(3,  " ",  kodeCabang) );
				
				// Commit happens before 00 is set and before the cache entry is removed. If commit
				// throws, the answer is 91 and the entry stays for another attempt.
				koneksi.commit();                                
                                respon.append(padAwal(12,"0",nomFee+"")); //fee
				pesan.set(48, respon.toString());
				pesan.set(39, "00");                               
                                
                                
                                // Once removed, a repeated 560000 for the same number answers 14
                                // until a new inquiry is made.
                                mappingNoSts.remove(No_STSHash);//Hapuskan mapping NoSTS
				// The connection from DbAkses is closed after a successful payment; on failure it
				// is passed to DbAkses.batalkan instead.
				koneksi.close();                                
			}
			
		} catch (Exception e) {
                    // Any failure answers 91, from a cached text too short to parse to a SQL
                    // error. The cache entry is kept, and the connection, possibly still null,
                    // goes to DbAkses.batalkan.
                    e.printStackTrace();
                    pesan.set(39, "91");
                    DbAkses.batalkan(koneksi);
		} 
                
               	
	}
                

        /**
         * Payment for 560001, paired with a 360001 inquiry through mappingNoStsForce. It follows
         * prosesPayment step for step, with one difference. It also reads the timestamp cached at
         * positions 252–270, and when the PEMBAYARAN_SPPT insert is enabled, records it as both
         * the arrival date and the booking date.
         */
        private static void prosesPayment2(ISOMsg pesan) throws ISOException {
        
            // Same log text as prosesPayment, so the log alone does not show which payment code
            // arrived.
            Logger.log(new LogEvent("masuk payment"));
		
		Connection koneksi=null;
		try {
                        String pesanTeks = pesan.getString(48).toString();    
                        String No_STS = potong(pesanTeks,1,21).trim();
                        String No_STSHash = potong(pesanTeks,1,21);
                        String kodePengesahan = potong(pesanTeks,22,37);
                        String kodeCabang = potong(pesanTeks,38,40);
                        String kodeTerminal = pesan.getString(41).trim();                                               
                        
                        String namaChannel="";
                	
                        String strTahunPajakSppt = "";
			String strPembayaranKe = "";
                        
                      // Looks only in mappingNoStsForce; an entry made by a 360000 inquiry is not
                      // found here and the answer is 14.
                      String StringBit48Query=mappingNoStsForce.get(No_STSHash);
                      System.out.println("Isi Force=|"+StringBit48Query+"|");
                      if (mappingNoStsForce.get(No_STSHash)==null){
                          System.out.println("blm pernah inquiry :|"+No_STSHash+"|" );
                          pesan.set(39, "14");
                          
                      }else{
                  
                          
                          // Same offsets as prosesPayment: pokok 211–222, denda 223–234, year
                          // 247–250, payment number 251.
                          long longPokok = Long.parseLong(potong(StringBit48Query, 211, 222));
                          long longDenda = Long.parseLong(potong(StringBit48Query, 223, 234));                            
                          strTahunPajakSppt = potong(StringBit48Query,247,250);  
                          strPembayaranKe = potong(StringBit48Query,251,251);
						  // Characters 252–270 hold what the inquiry cached as Tanggal_Transaksi.
						  // From hitungDenda2 that is the 19-character timestamp from bit 48; from
						  // hitungDenda1 it is the text Normal.
						  String Tanggal_Transaksi = potong(StringBit48Query,252,270);
			 
			// Same transaction handling as prosesPayment: auto-commit stays off until the commit
			// below.
			koneksi=DbAkses.getDbAkses().koneksi;
                        koneksi.setAutoCommit(false);
                           
                           // The fee is again echoed from characters 235–246 of the cached answer.
                           String nomFee=potong(StringBit48Query, 235, 246);
                           // Label list identical to prosesPayment's; keep the two in step when a
                           // code is added or renamed.
                           if(pesan.getString(18).equals("7010")){
				namaChannel="ATM";
                          }else if (pesan.getString(18).equals("7012")){
				namaChannel="TELLER";
                           }else if (pesan.getString(18).equals("7016")){
				namaChannel="SMS";
                           }else if (pesan.getString(18).equals("0945")){
				namaChannel="TOKOPEDIA";
                           }else if (pesan.getString(18).equals("0982")){
				namaChannel="BUKALAPAK";
                           }else if (pesan.getString(18).equals("0978")){
				namaChannel="TRAVELOKA";
                           }else if (pesan.getString(18).equals("0903")){
				namaChannel="INDOMARET";
                           }else if (pesan.getString(18).equals("0965")){
				namaChannel="LINKAJA";
                           }else if (pesan.getString(18).equals("0802")){
				namaChannel="BILLFAZZ";
                           }else if (pesan.getString(18).equals("0930")){
				namaChannel="ALFAMART";
                           }else if (pesan.getString(18).equals("0023")){
				namaChannel="BANKUOB";
                           }else if (pesan.getString(18).equals("0200")){
				namaChannel="BANKBTN";
                           }else if (pesan.getString(18).equals("0933")){
				namaChannel="PPOBKOIN/DJI";
                           }else if (pesan.getString(18).equals("0940")){
				namaChannel="PPOBOVO";
                           }else if (pesan.getString(18).equals("0014")){
				namaChannel="BCA";
                           }else if (pesan.getString(18).equals("0819")){
				namaChannel="TELEANJAR";
                           }else if (pesan.getString(18).equals("0804")){
				namaChannel="BLIBLI";
                           }else if (pesan.getString(18).equals("0022")){
				namaChannel="CIMBNIAGA";
                           }else if (pesan.getString(18).equals("0910")){
				namaChannel="VSI";
                           }else if (pesan.getString(18).equals("0153")){
				namaChannel="BANKSINARMAS";
                           }else if (pesan.getString(18).equals("0817")){
				namaChannel="DANA";
                           }else if (pesan.getString(18).equals("0820")){
				namaChannel="SHOPEE";
                           }else if (pesan.getString(18).equals("0823")){
				namaChannel="BSI";
                           }else if (pesan.getString(18).equals("6021")){
				namaChannel="LAKUPANDAI";
                           }else if (pesan.getString(18).equals("6014")){
				namaChannel="IBINDIVIDU";
                           }else if (pesan.getString(18).equals("6022")){
				namaChannel="CMSCORP";
                           }else if (pesan.getString(18).equals("6023")){
				namaChannel="CMSKASDA";
                           }else if (pesan.getString(18).equals("1001")){
				namaChannel="GOJEK";
                           }else if (pesan.getString(18).equals("1002")){
				namaChannel="PT.POS";
                           }else if (pesan.getString(18).equals("4040")){
				namaChannel="QRIS";
                          }else{
                              namaChannel="LAINNYA";
                          }
                           
                           // STS bills get the same single UPDATE as in prosesPayment; the cached
                           // timestamp is not used on this path.
                           if(No_STS.trim().length()>=21){
                               
                               String sql = "UPDATE dbo.STS_History SET Status_Bayar=1, Kode_Pengesahan=?, "
						+ "Tgl_Bayar=?, Kode_Cab=?, Nama_Channel=?, Kode_Terminal=? WHERE No_STS=?";
			
				PreparedStatement ps = koneksi.prepareStatement(sql);
				
				ps.setString(1, kodePengesahan.trim());				                

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");				
				
                                 Date thnSaatIni = new Date();
                                 String thnTransaksiBank=sdf.format(thnSaatIni);
				
				// Bank time again comes from the server's current year plus bits 13 and 12.
				String strWaktuTransaksiBank = thnTransaksiBank+ "-"
						+ potong(pesan.getString(13),1,2) + "-"
						+ potong(pesan.getString(13),3,4) + " "
						+ potong(pesan.getString(12),1,2) + ":"
						+ potong(pesan.getString(12),3,4) + ":"
						+ potong(pesan.getString(12),5,6);
                           
                                ps.setString(2, strWaktuTransaksiBank);
				
				ps.setString(3, kodeCabang);
                                ps.setString(4, namaChannel);
                                ps.setString(5, kodeTerminal);
                                ps.setString(6, No_STS);
                                
                                ps.executeUpdate();
                                
                           }else{
                           
                                // Same positional split of the object number as prosesPayment.
                                String propinsi = potong(No_STS,1,2);
                                String dati2 = potong(No_STS,3,4);
                                String kecamatan = potong(No_STS,5,7);
                                String kelurahan = potong(No_STS,8,10);
                                String blok = potong(No_STS,11,13);
                                String urut = potong(No_STS,14,17);
                                String jns_op = potong(No_STS,18,18);
								String jns_field_tbl_pemby = "";
                                		
                                // Properties are reloaded for each payment, as in prosesPayment.
                                Properties properties = new Properties();
                                try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }

                                String kdkanwilbank="";
                                String kdkpbbbank="";
                                String kdbanktunggal="";
                                String kdbankpersepsi="";
                                String kdtp="";
                                String pegawai="";           
                                
                                // Same per-channel keys and the same empty-string default for
                                // unlisted bit 18 codes as prosesPayment.
                                if(pesan.getString(18).equals("7010")){
                                    pegawai=properties.getProperty("pegawaiatm");
                                    kdkanwilbank=properties.getProperty("kdkanwilbankatm");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankatm");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalatm");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiatm");
                                    kdtp=properties.getProperty("kdtpatm");
                                }else if (pesan.getString(18).equals("7012")){                               
                                    pegawai=properties.getProperty("pegawaiteller");
                                    kdkanwilbank=properties.getProperty("kdkanwilbankteller");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankteller");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalteller");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiteller");
                                    kdtp=properties.getProperty("kdtpteller");
                                }else if (pesan.getString(18).equals("7016")){                               
                                    pegawai=properties.getProperty("pegawaisms");
                                    kdkanwilbank=properties.getProperty("kdkanwilbanksms");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanksms");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalsms");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsisms");
                                    kdtp=properties.getProperty("kdtpsms");
								} else if (pesan.getString(18).equals("0945")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanktokpopedia");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanktokpopedia");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaltokpopedia");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsitokpopedia");
                                    kdtp=properties.getProperty("kdtptokpopedia");
                                    pegawai=properties.getProperty("pegawaitokpopedia");      
                                    
                                }else if (pesan.getString(18).equals("0982")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbukalapak");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbukalapak");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbukalapak");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibukalapak");
                                    kdtp=properties.getProperty("kdtpbukalapak");
                                    pegawai=properties.getProperty("pegawaibukalapak");                                                
                                
                                }else if (pesan.getString(18).equals("0978")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanktraveloka");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanktraveloka");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaltraveloka");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsitraveloka");
                                    kdtp=properties.getProperty("kdtptraveloka");
                                    pegawai=properties.getProperty("pegawaitraveloka");                                                
        
                                }else if (pesan.getString(18).equals("0903")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankindomaret");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankindomaret");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalindomaret");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiindomaret");
                                    kdtp=properties.getProperty("kdtpindomaret");
                                    pegawai=properties.getProperty("pegawaiindomaret");                                                
        
                                }else if (pesan.getString(18).equals("0965")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanktlinkaja");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanktlinkaja");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaltlinkaja");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsitlinkaja");
                                    kdtp=properties.getProperty("kdtptlinkaja");
                                    pegawai=properties.getProperty("pegawaitlinkaja");                                                
        
                                }else if (pesan.getString(18).equals("0802")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbillfazz");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbillfazz");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbillfazz");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibillfazz");
                                    kdtp=properties.getProperty("kdtpbillfazz");
                                    pegawai=properties.getProperty("pegawaibillfazz");                                                
                                
                                }else if (pesan.getString(18).equals("0930")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankalfamart");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankalfamart");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalalfamart");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsialfamart");
                                    kdtp=properties.getProperty("kdtpalfamart");
                                    pegawai=properties.getProperty("pegawaialfamart");                                                
        
                                }else if (pesan.getString(18).equals("0023")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbankuob");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbankuob");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbankuob");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibankuob");
                                    kdtp=properties.getProperty("kdtpbankuob");
                                    pegawai=properties.getProperty("pegawaibankuob");                                                
        
                                }else if (pesan.getString(18).equals("0200")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbankbtn");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbankbtn");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbankbtn");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibankbtn");
                                    kdtp=properties.getProperty("kdtpbankbtn");
                                    pegawai=properties.getProperty("pegawaibankbtn");                                                
        
                                }else if (pesan.getString(18).equals("0933")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankppobkoin");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankppobkoin");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalppobkoin");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsippobkoin");
                                    kdtp=properties.getProperty("kdtpppobkoin");
                                    pegawai=properties.getProperty("pegawaippobkoin");                                                
        
                                }else if (pesan.getString(18).equals("0940")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankppobovo");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankppobovo");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalppobovo");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsippobovo");
                                    kdtp=properties.getProperty("kdtpppobovo");
                                    pegawai=properties.getProperty("pegawaippobovo");                                                
        
                                }else if (pesan.getString(18).equals("0014")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbca");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbca");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbca");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibca");
                                    kdtp=properties.getProperty("kdtpbca");
                                    pegawai=properties.getProperty("pegawaibca");                                                
        
                                }else if (pesan.getString(18).equals("0819")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankteleanjar");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankteleanjar");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalteleanjar");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiteleanjar");
                                    kdtp=properties.getProperty("kdtpteleanjar");
                                    pegawai=properties.getProperty("pegawaiteleanjar");                                                
        
                                }else if (pesan.getString(18).equals("0804")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankblibli");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankblibli");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalblibli");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiblibli");
                                    kdtp=properties.getProperty("kdtpblibli");
                                    pegawai=properties.getProperty("pegawaiblibli");                                                
        
                                }else if (pesan.getString(18).equals("0022")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankcimbniaga");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankcimbniaga");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalcimbniaga");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsicimbniaga");
                                    kdtp=properties.getProperty("kdtpcimbniaga");
                                    pegawai=properties.getProperty("pegawaicimbniaga");                                                
        
                                }else if (pesan.getString(18).equals("0910")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankvsi");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankvsi");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalvsi");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsivsi");
                                    kdtp=properties.getProperty("kdtpvsi");
                                    pegawai=properties.getProperty("pegawaivsi");                                                
        
                                }else if (pesan.getString(18).equals("0153")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbanksinarmas");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbanksinarmas");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbanksinarmas");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibanksinarmas");
                                    kdtp=properties.getProperty("kdtpbanksinarmas");
                                    pegawai=properties.getProperty("pegawaibanksinarmas");                                                
        
                                }else if (pesan.getString(18).equals("0817")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankdana");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankdana");
                                    kdbanktunggal=properties.getProperty("kdbanktunggaldana");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsidana");
                                    kdtp=properties.getProperty("kdtpdana");
                                    pegawai=properties.getProperty("pegawaidana");                                                
        
                                }else if (pesan.getString(18).equals("0820")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankshopee");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankshopee");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalshopee");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsishopee");
                                    kdtp=properties.getProperty("kdtpshopee");
                                    pegawai=properties.getProperty("pegawaishopee");                                                
        
                                }else if (pesan.getString(18).equals("0823")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankbsi");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankbsi");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalbsi");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsibsi");
                                    kdtp=properties.getProperty("kdtpbsi");
                                    pegawai=properties.getProperty("pegawaibsi");                                                
        
                                }else if (pesan.getString(18).equals("6021")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbanklakupandai");
                                    kdkpbbbank=properties.getProperty("kdkpbbbanklakupandai");
                                    kdbanktunggal=properties.getProperty("kdbanktunggallakupandai");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsilakupandai");
                                    kdtp=properties.getProperty("kdtplakupandai");
                                    pegawai=properties.getProperty("pegawailakupandai");                                                
        
                                }else if (pesan.getString(18).equals("6014")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankibindividu");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankibindividu");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalibindividu");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiibindividu");
                                    kdtp=properties.getProperty("kdtpibindividu");
                                    pegawai=properties.getProperty("pegawaiibindividu");                                                
        
                                }else if (pesan.getString(18).equals("6022")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankcmscorp");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankcmscorp");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalcmscorp");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsicmscorp");
                                    kdtp=properties.getProperty("kdtpcmscorp");
                                    pegawai=properties.getProperty("pegawaicmscorp");                                                
        
                                }else if (pesan.getString(18).equals("6023")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankcmskasda");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankcmskasda");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalcmskasda");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsicmskasda");
                                    kdtp=properties.getProperty("kdtpcmskasda");
                                    pegawai=properties.getProperty("pegawaicmskasda");                                                
        
                                }else if (pesan.getString(18).equals("1001")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankgojek");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankgojek");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalgojek");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsigojek");
                                    kdtp=properties.getProperty("kdtpgojek");
                                    pegawai=properties.getProperty("pegawaigojek");                                                
        
                                }else if (pesan.getString(18).equals("1002")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankptpos");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankptpos");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalptpos");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiptpos");
                                    kdtp=properties.getProperty("kdtpptpos");
                                    pegawai=properties.getProperty("pegawaiptpos");                                                
        
                                }else if (pesan.getString(18).equals("4040")){                               
                                    kdkanwilbank=properties.getProperty("kdkanwilbankqris");
                                    kdkpbbbank=properties.getProperty("kdkpbbbankqris");
                                    kdbanktunggal=properties.getProperty("kdbanktunggalqris");
                                    kdbankpersepsi=properties.getProperty("kdbankpersepsiqris");
                                    kdtp=properties.getProperty("kdtpqris");
                                    pegawai=properties.getProperty("pegawaiqris");                                                
        
                                } 
                                
                                // Bit 62 gets nama_pemda fitted to 30 characters, as in the
                                // inquiry.
                                String namaPemda="";
                                namaPemda=properties.getProperty("nama_pemda");
                                namaPemda=padAkhir(30," ", namaPemda);
                                namaPemda=namaPemda.substring(0, 30);
                                pesan.set(62,namaPemda);
								
								// The insert runs only when jns_field_tbl_pemby is 1; the SPPT
								// status update below runs in both cases.
								jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");
								
                                java.sql.Date tglSekarang = new java.sql.Date(System.currentTimeMillis());
								if(jns_field_tbl_pemby.equals("1")){
                                PreparedStatement ps = koneksi.prepareStatement("INSERT INTO "
										+ "IPROTAXPBB.PEMBAYARAN_SPPT "
										+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

				ps.setString(1, propinsi);
				ps.setString(2, dati2);
				ps.setString(3, kecamatan);
				ps.setString(4, kelurahan);
				ps.setString(5, blok);
				ps.setString(6, urut);
				ps.setString(7, jns_op);
				ps.setString(8, strTahunPajakSppt);
				ps.setString(9, strPembayaranKe);
                                ps.setString(10, longDenda+"");
                                // The total paid is cached pokok plus cached denda, so it stays at
                                // the inquiry-time amount even if the penalty would differ at
                                // payment time.
                                long totalBayar = longPokok + longDenda;
				ps.setString(11, totalBayar+"");
				ps.setString(12, null);         //tgl rekam
				ps.setString(13,"6");           //rekam oleh
                                
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");				
                                Date thnSaatIni = new Date();
                                String thnTransaksiBank=sdf.format(thnSaatIni);
				
				String strWaktuTransaksiBank = thnTransaksiBank+ "-"
						+ potong(pesan.getString(13),1,2) + "-"
						+ potong(pesan.getString(13),3,4) + " "
						+ potong(pesan.getString(12),1,2) + ":"
						+ potong(pesan.getString(12),3,4) + ":"
						+ potong(pesan.getString(12),5,6);
                             
                                
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");	
                                Date date = sdf1.parse(strWaktuTransaksiBank);
                                java.sql.Date waktuTrans = new java.sql.Date(date.getTime());
                                
                                // The cached timestamp is parsed with the same pattern. Text that
                                // does not begin with a yyyy-MM-dd hh:mm:ss value, such as Normal,
                                // throws ParseException and the payment answers 91.
                                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                                Date tanggal_Transaksi = sdf2.parse(Tanggal_Transaksi);
                                java.sql.Date waktuTrans2 = new java.sql.Date(tanggal_Transaksi.getTime());
                                // tanggal transaksi dari inquiry dipakai untuk tgl datang dan tgl buku
                                waktuTrans = waktuTrans2;
                                
				ps.setDate(14, waktuTrans);		//tgl datang
				ps.setString(15, kdbanktunggal);
				ps.setString(16, kdbankpersepsi);
				ps.setString(17, kdtp);
				ps.setString(18, null);		//username
				ps.setString(19, null);		//no_cc
				ps.setString(20, kodePengesahan.trim());	//kode pengesahan
                                 
                                 // The booking date here equals the arrival date, both taken from
                                 // the inquiry timestamp, whereas prosesPayment books on the
                                 // server's today.
                                 ps.setDate(21, waktuTrans);		//tgl buku
				ps.setString(22, pegawai.trim());		//username pembuku
				ps.setString(23, null);                                  // thn buku
				ps.setString(24, kodeCabang); // kd_cabang_bank_tunggal
					
				ps.setString(25, null);		//kd_cabang_bank_persepsi
				ps.setString(26, null);		//no_skb
				ps.setString(27, null);		//einvoice_no
                                    
				ps.executeUpdate();
								}
								String sql = "";
                                                           
				// Status update identical to prosesPayment, setting STATUS_PEMBAYARAN_SPPT to 1
				// for the cached tax year.
				sql = "UPDATE IPROTAXPBB.SPPT SET STATUS_PEMBAYARAN_SPPT=1 "
						+ "WHERE "
						+ "IPROTAXPBB.SPPT.KD_PROPINSI=? AND "
						+ "IPROTAXPBB.SPPT.KD_DATI2=? AND "
						+ "IPROTAXPBB.SPPT.KD_KECAMATAN=? AND "
						+ "IPROTAXPBB.SPPT.KD_KELURAHAN=? AND "
						+ "IPROTAXPBB.SPPT.KD_BLOK=? AND "
						+ "IPROTAXPBB.SPPT.NO_URUT=? AND "
						+ "IPROTAXPBB.SPPT.KD_JNS_OP=? AND "
						+ "IPROTAXPBB.SPPT.THN_PAJAK_SPPT=?";

				PreparedStatement ps = koneksi.prepareStatement(sql);
				
				ps.setString(1, propinsi);
				ps.setString(2, dati2);
				ps.setString(3, kecamatan);
				ps.setString(4, kelurahan);
				ps.setString(5, blok);
				ps.setString(6, urut);
				ps.setString(7, jns_op);
				ps.setString(8, strTahunPajakSppt);
				
				ps.executeUpdate();
                           }
                                // Reply layout identical to prosesPayment: 21 + 16 + 3 + 12
                                // characters.
                                StringBuffer respon = new StringBuffer();
                                if(No_STS.trim().length()<=18){
                                        respon.append(No_STS+"   ");//No_STS
                                }else if(No_STS.trim().length()==20){
                                        respon.append(No_STS+" ");//No_STS
                                }else if(No_STS.trim().length()>=21){
                                        respon.append(No_STS);//No_STS
                                }
				
				respon.append(padAkhir(16,  " ",  kodePengesahan) );
				
				respon.append(padAkhir(3,  " ",  kodeCabang) );
				
				// Committed before 00 is set and before the force cache entry is removed, so a
				// failed commit leaves the entry for another attempt.
				koneksi.commit();                                
                                respon.append(padAwal(12,"0",nomFee+"")); //fee
				pesan.set(48, respon.toString());
				pesan.set(39, "00");                               
                                
                                
                                mappingNoStsForce.remove(No_STSHash);//Hapuskan mapping NoSTS
				koneksi.close();                                
			}
			
		} catch (Exception e) {
                    // Failure path as in prosesPayment: 91, the force cache entry kept, and the
                    // connection passed to DbAkses.batalkan.
                    e.printStackTrace();
                    pesan.set(39, "91");
                    DbAkses.batalkan(koneksi);
		} 
         
        }    
        /**
         * Looks up an STS number in dbo.STS_History and fills a DataBayar. pokok is -1 when no row
         * matches and -2 on any exception. When Status_Bayar is anything but 0, pokok and denda
         * are 0; otherwise they are the stored Nilai and Denda. No penalty is computed here. Which
         * columns fill Uraian, noSkpSkr and nopNpwpdNpwpr depends on Mata_Anggaran.
         */
        private static DataBayar hitungDenda(String pesanTeks){
	
		DataBayar db = new DataBayar();
		
		try{
			// Takes the shared connection from DbAkses and closes it before returning once the
			// query has run.
			Connection koneksi=DbAkses.getDbAkses().koneksi;
               
                        // The caller passes the 21 raw characters; trimming keeps padding spaces
                        // out of the WHERE value.
                        String No_STS = potong(pesanTeks,1,21).trim();                                                  
                        
			String nama ="";
			String alamat ="";
		  		
                
                        String sql = "SELECT * FROM dbo.STS_History "
					+ "WHERE dbo.STS_History.No_sts=?";
			
				PreparedStatement ps = koneksi.prepareStatement(sql);
				
				ps.setString(1, No_STS);                               

				ResultSet rs = ps.executeQuery();
                            
                                // Only the first row is read if several share the same No_sts.
                                if(rs.next()){
                                    String status=rs.getString("Status_Bayar");
                                    nama = rs.getString("Nama_Pemilik");
                                    alamat = rs.getString("Alamat_Pemilik");
                                    String mataAnggaran=rs.getString("Mata_Anggaran");
                                    db.tgl_Masa_Pajak=rs.getString("masa_bayar");
                                    // The two listed budget codes read Jn_Pajak and No_NOP with an
                                    // empty noSkpSkr. Codes starting with 412 read Jn_Retribusi,
                                    // No_STRD and No_Pokok_WR, and every other code reads
                                    // Jn_Pajak, No_STPD and No_Pokok_WP. A null Mata_Anggaran, or
                                    // one shorter than 3 characters, throws here and gives -2.
                                    if(mataAnggaran.equals("411011001") || mataAnggaran.equals("411011002")){
                                        db.Uraian=rs.getString("Jn_Pajak");
                                        db.noSkpSkr="";  
                                        db.nopNpwpdNpwpr=rs.getString("No_NOP"); 
                                    }else if(mataAnggaran.substring(0,3).equals("412")){
                                        db.Uraian=rs.getString("Jn_Retribusi");
                                        db.noSkpSkr=rs.getString("No_STRD");  
                                        db.nopNpwpdNpwpr=rs.getString("No_Pokok_WR"); 
                                    }else{
                                        db.Uraian=rs.getString("Jn_Pajak");
                                        db.noSkpSkr=rs.getString("No_STPD");  
                                        db.nopNpwpdNpwpr=rs.getString("No_Pokok_WP"); 
                                    }
                                    
                                    // Only Status_Bayar 0 returns the stored amounts; a null
                                    // status throws and gives -2.
                                    if (status.equals("0")){
                                        long Nilai =rs.getLong("Nilai");
                                        long denda1 =rs.getLong("Denda");
                                        db.denda=denda1;
                                        db.pokok=Nilai;
                                        db.Nama_WP_WR=nama;
                                        db.Alamat_WP_WR=alamat;
                                        db.mataAnggaran=mataAnggaran;
                                    
                                    }else{
                                        // Any other status: amounts are zero, so the inquiry
                                        // answers 88, but name, address and budget code are still
                                        // filled for the reply.
                                        db.denda=0;
                                        db.pokok=0;
                                        db.Nama_WP_WR=nama;
                                        db.Alamat_WP_WR=alamat;
                                        db.mataAnggaran=mataAnggaran;
                                    }
                                }else{
                                    // No row: the inquiry answers 14, and no other DataBayar field
                                    // is set.
                                    db.pokok=-1;
                                }
                                ps.close();
                                koneksi.close();
                            
                        
		}catch(Exception ex){
			ex.printStackTrace();
			// The inquiry handlers turn -2 into response 91.
			db.pokok=-2;//System Error	
		}
		
		return db;
	}
        /**
         * Computes the outstanding tax and penalty for an object number and a transaction date,
         * both taken from bit 48: the number at 1–21 and the timestamp at 22–40. For the tax year
         * in characters 19–20 it subtracts the tax already recorded in PEMBAYARAN_SPPT from the
         * SPPT amount. The penalty comes from DENDA_ADM_SPPT when a row exists; otherwise it is 2%
         * of the outstanding tax for each started month from the due date to the transaction date,
         * at most 24 months. A configured waiver window can set the penalty to zero.
         */
        private static DataBayar hitungDenda2(String pesanTeks){
		DataBayar db = new DataBayar();
		
		try{
			Connection koneksi=DbAkses.getDbAkses().koneksi;
                        
                        String No_STS = potong(pesanTeks,1,21).trim();                                                  
                        String Tanggal_Transaksi = "";
                        // These 19 characters are expected in yyyy-MM-dd hh:mm:ss form. Only their
                        // leading date is parsed for the penalty, and the full text goes back in
                        // Tanggal_Transaksi for the force cache.
                        Tanggal_Transaksi = potong(pesanTeks,22,40);  
                        
			// Amounts stay as doubles during the calculation and are rounded to whole units only
			// at the end, before the cast to long.
			double denda = 0.0;

			double pbb = 0.0;
                        double pbbYgHrsByr = 0.0;
			
			String propinsi="";
			String dati2="";
			String kecamatan="";
			String kelurahan ="";
			String nama ="";
			String alamat ="";
			String kec ="";
			String kel ="";
			String tahunPajak = "";
		  		
                   
                    // Fewer than 20 characters cannot include the two-digit year, so the number is
                    // answered as not found (-1) before any query runs.
                    if(No_STS.trim().length()<20){
                        db.pokok=-1; 
                         koneksi.close();  
                        return db;
                    }else{
                        propinsi = potong(No_STS, 1, 2);
                        dati2 = potong(No_STS, 3, 4);
                        kecamatan = potong(No_STS, 5, 7);
                        kelurahan = potong(No_STS, 8, 10);
                        String blok = potong(No_STS, 11, 13);
                        String urut = potong(No_STS, 14, 17);
                        String jns_op = potong(No_STS, 18, 18);
                        String tahunPajakSppt = "";
                        PreparedStatement ps = null;
                        String jns_field_tbl_pemby = "";
		 		
                                
                        
                          // The properties supply the penalty switch and waiver window used after
                          // the calculation; a missing file gives -2.
                          Properties properties = new Properties();
                          try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }
                          jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");
						  
                        if(No_STS.trim().length() >= 20){
                               // Characters 19–20 hold the two-digit year; editTahun turns them
                               // into the value matched against THN_PAJAK_SPPT.
                               tahunPajakSppt = editTahun(potong(No_STS, 19, 20));  

                               // LEFT JOINs to the kecamatan and kelurahan reference tables keep
                               // the bill found even when a reference name is missing, which then
                               // reads as null. Rows with STATUS_PEMBAYARAN_SPPT 2 are excluded.
                               ps = koneksi.prepareStatement("SELECT "
                                       + "IPROTAXPBB.SPPT.*,"
                                       + "IPROTAXREF.REF_KECAMATAN.NM_KECAMATAN,"
                                       + "IPROTAXREF.REF_KELURAHAN.NM_KELURAHAN "
                                       + "FROM "
                                       + "IPROTAXPBB.SPPT "
                                       + "LEFT JOIN IPROTAXREF.REF_KECAMATAN ON "
                                           + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                                           + "IPROTAXREF.REF_KECAMATAN.KD_PROPINSI "
                                           + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                                           + "IPROTAXREF.REF_KECAMATAN.KD_DATI2 "
                                           + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                                           + "IPROTAXREF.REF_KECAMATAN.KD_KECAMATAN "
                                       + "LEFT JOIN IPROTAXREF.REF_KELURAHAN ON "
                                           + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_PROPINSI "
                                           + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_DATI2 "
                                           + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_KECAMATAN "
                                           + "AND IPROTAXPBB.SPPT.KD_KELURAHAN = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_KELURAHAN "
                                       + "WHERE "
                                       + "IPROTAXPBB.SPPT.KD_PROPINSI=? AND "
                                       + "IPROTAXPBB.SPPT.KD_DATI2=? AND "
                                       + "IPROTAXPBB.SPPT.KD_KECAMATAN=? AND "
                                       + "IPROTAXPBB.SPPT.KD_KELURAHAN=? AND "
                                       + "IPROTAXPBB.SPPT.KD_BLOK=? AND "
                                       + "IPROTAXPBB.SPPT.NO_URUT=? AND "
                                       + "IPROTAXPBB.SPPT.KD_JNS_OP=? AND "
                                       + "IPROTAXPBB.SPPT.THN_PAJAK_SPPT=? AND "
                                       + "IPROTAXPBB.SPPT.STATUS_PEMBAYARAN_SPPT<>'2'");

                         ps.setString(1, propinsi);
                         ps.setString(2, dati2);
                         ps.setString(3, kecamatan);
                         ps.setString(4, kelurahan);
                         ps.setString(5, blok);
                         ps.setString(6, urut);
                         ps.setString(7, jns_op);
                         ps.setString(8, tahunPajakSppt);
                        }else{
                         // Lists every year of the object except status 2, newest first, so the
                         // loop stops at the most recent year still owing.
                         ps = koneksi.prepareStatement("SELECT "
               + "IPROTAXPBB.SPPT.*,"
       + "IPROTAXREF.REF_KECAMATAN.NM_KECAMATAN,"
       + "IPROTAXREF.REF_KELURAHAN.NM_KELURAHAN "
                + "FROM "
                + "IPROTAXPBB.SPPT "
                    + "LEFT JOIN IPROTAXREF.REF_KECAMATAN ON "
                        + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                        + "IPROTAXREF.REF_KECAMATAN.KD_PROPINSI "
                        + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                        + "IPROTAXREF.REF_KECAMATAN.KD_DATI2 "
                        + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                        + "IPROTAXREF.REF_KECAMATAN.KD_KECAMATAN "
                    + "LEFT JOIN IPROTAXREF.REF_KELURAHAN ON "
                        + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                        + "IPROTAXREF.REF_KELURAHAN.KD_PROPINSI "
                        + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                        + "IPROTAXREF.REF_KELURAHAN.KD_DATI2 "
                        + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                        + "IPROTAXREF.REF_KELURAHAN.KD_KECAMATAN "
                        + "AND IPROTAXPBB.SPPT.KD_KELURAHAN = "
                        + "IPROTAXREF.REF_KELURAHAN.KD_KELURAHAN "
                + "WHERE "
                + "IPROTAXPBB.SPPT.KD_PROPINSI=? AND "
                + "IPROTAXPBB.SPPT.KD_DATI2=? AND "
                + "IPROTAXPBB.SPPT.KD_KECAMATAN=? AND "
                + "IPROTAXPBB.SPPT.KD_KELURAHAN=? AND "
                + "IPROTAXPBB.SPPT.KD_BLOK=? AND "
                + "IPROTAXPBB.SPPT.NO_URUT=? AND "
                + "IPROTAXPBB.SPPT.KD_JNS_OP=? AND "
                + "IPROTAXPBB.SPPT.STATUS_PEMBAYARAN_SPPT <>'2' ORDER BY "
                + "IPROTAXPBB.SPPT.THN_PAJAK_SPPT DESC");

             ps.setString(1, propinsi);
             ps.setString(2, dati2);
             ps.setString(3, kecamatan);
             ps.setString(4, kelurahan);
             ps.setString(5, blok);
             ps.setString(6, urut);
             ps.setString(7, jns_op);
                    }

                                ResultSet rs = ps.executeQuery();
                                
                                // The month counters live outside the loop; each year that reaches
                                // the due-date calculation overwrites them.
                                int totalSelisihTahun=0;
				int totalSelisihBulan=0;
				int totalSelisiHari=0;
				// Rows are visited in query order, and the loop ends at the first year with
				// something left to pay, whose figures stay in DataBayar. If every row is paid up,
				// DataBayar ends up describing the last row read, with pokok 0.
				if (rs.next()) {
                                    do {
                                        denda = 0.0;

                                        pbb = 0.0;
                                        pbbYgHrsByr = 0.0;


                                        tahunPajak = "";		                    

					// The due date is read for every row but used only when no DENDA_ADM_SPPT
					// record exists for the year.
					java.sql.Date tglJatuhTempo = rs.getDate("TGL_JATUH_TEMPO_SPPT");
					
					nama = rs.getString("NM_WP_SPPT");
					alamat = rs.getString("JLN_OP_SPPT");
					kec = rs.getString("NM_KECAMATAN");
					kel = rs.getString("NM_KELURAHAN");
					tahunPajak = rs.getString("THN_PAJAK_SPPT");
                                        // The tax year fills the 10-character period field of the
                                        // reply and also thnPajak, which the cache keeps at
                                        // positions 247–250.
                                        db.tgl_Masa_Pajak=tahunPajak;
                                        pbb = rs.getDouble("PBB_YG_HRS_DIBAYAR_SPPT");
                                        db.thnPajak = rs.getString("THN_PAJAK_SPPT");
                                        		
					// Sums all earlier payments for this object and year. An aggregate without
					// GROUP BY still returns one row when nothing was paid, with NULL sums.
					// getDouble and getInt read those as 0, so the tax already paid is 0 and
					// pembayaranKe becomes 1.
					PreparedStatement ps1 = koneksi.prepareStatement("SELECT "
							+ "SUM(IPROTAXPBB.PEMBAYARAN_SPPT.JML_PBB_YG_DIBAYAR) AS PBB_YG_SDH_BYR, "
							+ "SUM(IPROTAXPBB.PEMBAYARAN_SPPT.JML_DENDA_SPPT) AS DENDASPPTYGSDHBYR, "
							+ "MAX(IPROTAXPBB.PEMBAYARAN_SPPT.PEMBAYARAN_SPPT_KE) AS PEMBAYARANKE "
							+ "FROM IPROTAXPBB.PEMBAYARAN_SPPT "
							+ "WHERE "								
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND "
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND "
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND "
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND "
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND "
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND "
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND "								
							+ "IPROTAXPBB.PEMBAYARAN_SPPT.THN_PAJAK_SPPT=?");
						
					ps1.setString(1, propinsi);
					ps1.setString(2, dati2);
					ps1.setString(3, kecamatan);
					ps1.setString(4, kelurahan);
					ps1.setString(5, blok);
					ps1.setString(6, urut);
					ps1.setString(7, jns_op);
					ps1.setString(8, tahunPajak);
				
					ResultSet rs1 = ps1.executeQuery();
                                        
                                        double pbbYgSdhByr = 0.0;
					
					if (rs1.next()) {
						// Tax already paid is the total paid minus its penalty part. For example,
						// payments totalling 100000 that include 4000 of penalty count 96000
						// against the tax.
						pbbYgSdhByr = rs1.getDouble("PBB_YG_SDH_BYR")
								- rs1.getDouble("DENDASPPTYGSDHBYR");
                                                // The next payment number is the highest recorded
                                                // one plus one: after payments 1 and 2 it is 3.
                                                db.pembayaranKe=rs1.getInt("PEMBAYARANKE") + 1;
					} else{
						pbbYgSdhByr = 0.0;
                                                db.pembayaranKe=1;
					}
                                        
					ps1.close();
					rs1.close();
					// Outstanding tax is the SPPT amount minus tax already paid, e.g. 250000 −
					// 96000 = 154000. Zero or an overpayment is clamped to 0, with no penalty.
					pbbYgHrsByr = pbb - pbbYgSdhByr;
                			if (pbbYgHrsByr <= 0.0) {
					     pbbYgHrsByr = 0.0;
					     denda = 0.0;
					} else {
						// A recorded administrative penalty overrides the computed one; its value
						// is the summed JML_POKOK_DENDA minus JML_PENGURANGAN_DENDA. Because of
						// the GROUP BY, no matching record returns no row, which sends control to
						// the computed penalty.
						ps1 = koneksi.prepareStatement("SELECT "
								+ "SUM(JML_POKOK_DENDA - JML_PENGURANGAN_DENDA) DENDA_STLH_PENGURANGAN "
								+ "FROM IPROTAXPBB.DENDA_ADM_SPPT "
								+ "WHERE "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.KD_PROPINSI=? AND "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.KD_DATI2=? AND "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.KD_KECAMATAN_PEMOHON=? AND "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.KD_KELURAHAN_PEMOHON=? AND "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.KD_BLOK_PEMOHON=? AND "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.NO_URUT_PEMOHON=? AND "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.KD_JNS_OP_PEMOHON=? AND "
								+ "IPROTAXPBB.DENDA_ADM_SPPT.THN_PAJAK_PERMOHONAN=? group by KD_PROPINSI, KD_DATI2, KD_KECAMATAN_PEMOHON, KD_KELURAHAN_PEMOHON, KD_BLOK_PEMOHON, NO_URUT_PEMOHON, KD_JNS_OP_PEMOHON, THN_PAJAK_PERMOHONAN");
							
						ps1.setString(1, propinsi);
						ps1.setString(2, dati2);
						ps1.setString(3, kecamatan);
						ps1.setString(4, kelurahan);
						ps1.setString(5, blok);
						ps1.setString(6, urut);
						ps1.setString(7, jns_op);
						ps1.setString(8, tahunPajak);
					
						rs1 = ps1.executeQuery();
					
						if (rs1.next()) {
							// The recorded figure is taken as is, not scaled by the outstanding
							// tax or by time.
							denda = rs1.getDouble("DENDA_STLH_PENGURANGAN");
						}else {

							// Computed penalty, measured from the SPPT due date to the transaction
							// date from bit 48. The calendar first set to now is immediately
							// replaced by that date.
							Calendar tglTempo = new GregorianCalendar();
							tglTempo.setTime(tglJatuhTempo);

							Calendar tglSekarang = new GregorianCalendar();
							tglSekarang.setTime(new Date());
							
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");	
								
							// parse reads the leading yyyy-MM-dd and ignores the time that
							// follows. Text that does not start with such a date throws
							// ParseException, and the lookup returns -2.
							Date tgl_trx = formatter.parse(Tanggal_Transaksi);
							tglSekarang.setTime(tgl_trx);							

                           					denda =0;


							// Both calendars are normalised by samakanWaktu so the seconds and
							// minutes of the two moments do not decide the comparison.
							samakanWaktu(tglTempo);
							samakanWaktu(tglSekarang);
							// No penalty is charged unless the due date is strictly before the
							// transaction date.
							if (tglTempo.before(tglSekarang)) {
                                                         ZoneId defaultZoneId = ZoneId.systemDefault();
                                                         Instant instant = tglTempo.toInstant();
                                                         LocalDate localDate = instant.atZone(defaultZoneId).toLocalDate();
                                                         Instant instant1 = tglSekarang.toInstant();
                                                         LocalDate localDate1 = instant1.atZone(defaultZoneId).toLocalDate();
                                                         // Period.between splits the gap between the two
                                                         // local dates, in the server's time zone, into whole
                                                         // years, months and days.
                                                         Period diff =  Period.between(localDate, localDate1);
                                                            
                                                         totalSelisihTahun = diff.getYears();
                                                         totalSelisihBulan = diff.getMonths();
                                                         totalSelisiHari = diff.getDays();
                                                         // Months to charge: two years or more is capped at
                                                         // 24. Between one and two years it is 12 plus the
                                                         // months, plus one more for any extra days. Under a
                                                         // year it is the months plus one for extra days. For
                                                         // example, 1 year 1 month 15 days gives 12 + 1 + 1 =
                                                         // 14, 0 years 3 months 0 days gives 3, and 2 years 5
                                                         // months gives 24.
                                                         if(totalSelisihTahun>=2){
                                                             totalSelisihBulan=24;
                                                         }else if(totalSelisihTahun==1){
                                                             totalSelisihBulan=12+totalSelisihBulan;
                                                             if(totalSelisiHari>0){
                                                                 totalSelisihBulan=totalSelisihBulan+1;
                                                             }
                                                         }else if (totalSelisihTahun<=0){
                                                             if(totalSelisiHari>0){
                                                                 totalSelisihBulan=totalSelisihBulan+1;
                                                             }
                                                         }

                                                         

							 // Two percent of the outstanding tax per counted month, e.g. 154000 ×
							 // 0.02 × 14 = 43120. The 24-month cap limits the penalty to 48% of
							 // the outstanding amount.
							 denda = pbbYgHrsByr * 0.02 * totalSelisihBulan;
                                                         
							}
						}
						ps1.close();
						rs1.close();
					}

                     

                     // status_denda 0 keeps the penalty, rounded to whole units. Any other value
                     // enables the waiver window read below. A missing key throws and the lookup
                     // returns -2.
                     String status_denda = properties.getProperty("status_denda");
                     if (status_denda.equals("0")) {
                         denda=Math.round(denda);                        
                     }else {

                         String tahun_awal = properties.getProperty("tahun_awal");
                         String tahun_akhir = properties.getProperty("tahun_akhir");
                         String tgl_awal = properties.getProperty("tgl_mulai");
                         String tgl_akhir = properties.getProperty("tgl_berakhir");	

                         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                         Date tgl_mulai = sdf.parse(tgl_awal);

                         Date tgl_berakhir = sdf.parse(tgl_akhir);

                         java.sql.Date tglSekarang = new java.sql.Date(System.currentTimeMillis()); 

                         // The waiver needs the tax year within tahun_awal..tahun_akhir inclusive
                         // and the server's current time strictly between tgl_mulai and
                         // tgl_berakhir. Both dates parse to the start of their day, so the window
                         // closes at the first moment of tgl_berakhir. It is checked against
                         // today, not the transaction date used for the penalty.
                         int thnpjk = Integer.valueOf(tahunPajak);
                         int tahun1 = Integer.valueOf(tahun_awal);
                         int tahun2 = Integer.valueOf(tahun_akhir);

                         if ((thnpjk >= tahun1) && (thnpjk <= tahun2) && (tglSekarang.before(tgl_berakhir)) && (tglSekarang.after(tgl_mulai))) {
                             denda = 0.0;
                         } else {
                             denda = Math.round(denda);
                         }
                     }
                        // Math.round brings the outstanding tax to whole units before the cast,
                        // e.g. 154000.6 becomes 154001.
                        pbbYgHrsByr=Math.round(pbbYgHrsByr);
                        db.denda=(long) denda;
                        db.pokok= (long) pbbYgHrsByr;	
                        db.Tanggal_Transaksi=Tanggal_Transaksi;
                        db.Nama_WP_WR=nama;
                        // The reply address joins the SPPT street with the kelurahan and kecamatan
                        // names, separated by single spaces; a missing reference name appears as
                        // the text null.
                        db.Alamat_WP_WR=alamat+" "+kel+" "+kec;

                        // The reply's number field is the 18-character object number without the
                        // two year digits.
                        if(No_STS.trim().length()>=20){
                            db.nopNpwpdNpwpr=potong(No_STS, 1, 18);
                        }else{
                            db.nopNpwpdNpwpr=No_STS;	
                        }

                        // SPPT lookups always report this fixed budget code and description, with
                        // a dash as the reference number.
                        db.mataAnggaran="411011001";
                        db.Uraian="PBB Perkotaan";
                        db.noSkpSkr="-";                            

                        // Stops at the first year still owing; for a paid-up year the loop
                        // continues and the next row overwrites these values.
                        if (pbbYgHrsByr>0) {
                            ps.close();
                            break;
                        }
                                
                                } while(rs.next());
							rs.close();
							}else{
                            // No row matched, or every matching row has status 2, so the inquiry
                            // answers 14.
                            db.pokok=-1;
                            }
                            // Statement and DbAkses connection are closed once the rows have been
                            // read.
                            ps.close();
                            koneksi.close();
                    }
		}catch(Exception ex){
			ex.printStackTrace();
			// The inquiry handlers turn -2 into response 91.
			db.pokok=-2;//System Error	
		}
		
		return db;
	}
        
        /**
         * Same calculation as hitungDenda2 for a bare object number, with two differences. The
         * penalty runs from the due date to the server's current date, and Tanggal_Transaksi is
         * set to the literal Normal. Both inquiry handlers use it when the number is shorter than
         * 21 characters and no timestamp follows.
         */
        private static DataBayar hitungDenda1(String pesanTeks){
		DataBayar db = new DataBayar();
		
		try{
			Connection koneksi=DbAkses.getDbAkses().koneksi;
                        // The whole argument, trimmed, is the number; callers pass the first 21
                        // characters of bit 48.
                        String No_STS = pesanTeks.trim();                                                  
                        // This literal becomes DataBayar.Tanggal_Transaksi and so ends up in
                        // mappingNoStsForce when prosesInquiry2 takes this path.
                        String Tanggal_Transaksi = "Normal";
                  
			double denda = 0.0;

			double pbb = 0.0;
                        double pbbYgHrsByr = 0.0;
			
			String propinsi="";
			String dati2="";
			String kecamatan="";
			String kelurahan ="";
			String nama ="";
			String alamat ="";
			String kec ="";
			String kel ="";
			String tahunPajak = "";
		  		
                   
                    // As in hitungDenda2, fewer than 20 characters gives -1 before any query.
                    if(No_STS.trim().length()<20){
                        db.pokok=-1; 
                        koneksi.close();  
                        return db;
                    }else{
                        propinsi = potong(No_STS, 1, 2);
                        dati2 = potong(No_STS, 3, 4);
                        kecamatan = potong(No_STS, 5, 7);
                        kelurahan = potong(No_STS, 8, 10);
                        String blok = potong(No_STS, 11, 13);
                        String urut = potong(No_STS, 14, 17);
                        String jns_op = potong(No_STS, 18, 18);
                        String tahunPajakSppt = "";
                        PreparedStatement ps = null;
                        String jns_field_tbl_pemby = "";
		 		
                        Properties properties = new Properties();
                        try (FileInputStream berkas = new FileInputStream("database.properties")) { properties.load(berkas); }
                        jns_field_tbl_pemby = properties.getProperty("jns_field_tbl_pemby");
						
							if(No_STS.trim().length() >= 20){
                               // The two-digit year at 19–20 goes through editTahun and is matched
                               // against THN_PAJAK_SPPT together with the seven key parts.
                               tahunPajakSppt = editTahun(potong(No_STS, 19, 20));  

                               ps = koneksi.prepareStatement("SELECT "
                                       + "IPROTAXPBB.SPPT.*,"
                                       + "IPROTAXREF.REF_KECAMATAN.NM_KECAMATAN,"
                                       + "IPROTAXREF.REF_KELURAHAN.NM_KELURAHAN "
                                       + "FROM "
                                       + "IPROTAXPBB.SPPT "
                                       + "LEFT JOIN IPROTAXREF.REF_KECAMATAN ON "
                                           + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                                           + "IPROTAXREF.REF_KECAMATAN.KD_PROPINSI "
                                           + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                                           + "IPROTAXREF.REF_KECAMATAN.KD_DATI2 "
                                           + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                                           + "IPROTAXREF.REF_KECAMATAN.KD_KECAMATAN "
                                       + "LEFT JOIN IPROTAXREF.REF_KELURAHAN ON "
                                           + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_PROPINSI "
                                           + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_DATI2 "
                                           + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_KECAMATAN "
                                           + "AND IPROTAXPBB.SPPT.KD_KELURAHAN = "
                                           + "IPROTAXREF.REF_KELURAHAN.KD_KELURAHAN "
                                       + "WHERE "
                                       + "IPROTAXPBB.SPPT.KD_PROPINSI=? AND "
                                       + "IPROTAXPBB.SPPT.KD_DATI2=? AND "
                                       + "IPROTAXPBB.SPPT.KD_KECAMATAN=? AND "
                                       + "IPROTAXPBB.SPPT.KD_KELURAHAN=? AND "
                                       + "IPROTAXPBB.SPPT.KD_BLOK=? AND "
                                       + "IPROTAXPBB.SPPT.NO_URUT=? AND "
                                       + "IPROTAXPBB.SPPT.KD_JNS_OP=? AND "
                                       + "IPROTAXPBB.SPPT.THN_PAJAK_SPPT=? AND "
                                       + "IPROTAXPBB.SPPT.STATUS_PEMBAYARAN_SPPT<>'2'");

                             ps.setString(1, propinsi);
                             ps.setString(2, dati2);
                             ps.setString(3, kecamatan);
                             ps.setString(4, kelurahan);
                             ps.setString(5, blok);
                             ps.setString(6, urut);
                             ps.setString(7, jns_op);
                             ps.setString(8, tahunPajakSppt);
                        }else{
                             ps = koneksi.prepareStatement("SELECT "
                   + "IPROTAXPBB.SPPT.*,"
           + "IPROTAXREF.REF_KECAMATAN.NM_KECAMATAN,"
           + "IPROTAXREF.REF_KELURAHAN.NM_KELURAHAN "
                    + "FROM "
                    + "IPROTAXPBB.SPPT "
                        + "LEFT JOIN IPROTAXREF.REF_KECAMATAN ON "
                            + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                            + "IPROTAXREF.REF_KECAMATAN.KD_PROPINSI "
                            + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                            + "IPROTAXREF.REF_KECAMATAN.KD_DATI2 "
                            + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                            + "IPROTAXREF.REF_KECAMATAN.KD_KECAMATAN "
                        + "LEFT JOIN IPROTAXREF.REF_KELURAHAN ON "
                            + "IPROTAXPBB.SPPT.KD_PROPINSI = "
                            + "IPROTAXREF.REF_KELURAHAN.KD_PROPINSI "
                            + "AND IPROTAXPBB.SPPT.KD_DATI2 = "
                            + "IPROTAXREF.REF_KELURAHAN.KD_DATI2 "
                            + "AND IPROTAXPBB.SPPT.KD_KECAMATAN = "
                            + "IPROTAXREF.REF_KELURAHAN.KD_KECAMATAN "
                            + "AND IPROTAXPBB.SPPT.KD_KELURAHAN = "
                            + "IPROTAXREF.REF_KELURAHAN.KD_KELURAHAN "
                    + "WHERE "
                    + "IPROTAXPBB.SPPT.KD_PROPINSI=? AND "
                    + "IPROTAXPBB.SPPT.KD_DATI2=? AND "
                    + "IPROTAXPBB.SPPT.KD_KECAMATAN=? AND "
                    + "IPROTAXPBB.SPPT.KD_KELURAHAN=? AND "
                    + "IPROTAXPBB.SPPT.KD_BLOK=? AND "
                    + "IPROTAXPBB.SPPT.NO_URUT=? AND "
                    + "IPROTAXPBB.SPPT.KD_JNS_OP=? AND "
                    + "IPROTAXPBB.SPPT.STATUS_PEMBAYARAN_SPPT <>'2' ORDER BY "
                    + "IPROTAXPBB.SPPT.THN_PAJAK_SPPT DESC");

                 ps.setString(1, propinsi);
                 ps.setString(2, dati2);
                 ps.setString(3, kecamatan);
                 ps.setString(4, kelurahan);
                 ps.setString(5, blok);
                 ps.setString(6, urut);
                 ps.setString(7, jns_op);
                        }
                        // From here, each row follows hitungDenda2's steps: tax already paid,
                        // outstanding amount, recorded or computed penalty, waiver, then
                        // DataBayar.
                        ResultSet rs = ps.executeQuery();
                                
                        int totalSelisihTahun=0;
                        int totalSelisihBulan=0;
                        int totalSelisiHari=0;
                        if (rs.next()) {
                            do {
                                denda = 0.0;

                                pbb = 0.0;
                                pbbYgHrsByr = 0.0;


                                tahunPajak = "";                                

                        java.sql.Date tglJatuhTempo = rs.getDate("TGL_JATUH_TEMPO_SPPT");
                        nama = rs.getString("NM_WP_SPPT");
                        alamat = rs.getString("JLN_OP_SPPT");
                        kec = rs.getString("NM_KECAMATAN");
                        kel = rs.getString("NM_KELURAHAN");
                        tahunPajak = rs.getString("THN_PAJAK_SPPT");
                        db.tgl_Masa_Pajak=tahunPajak;
                        pbb = rs.getDouble("PBB_YG_HRS_DIBAYAR_SPPT");
                        db.thnPajak = rs.getString("THN_PAJAK_SPPT");
                                            
                        PreparedStatement ps1 = koneksi.prepareStatement("SELECT "
                                + "SUM(IPROTAXPBB.PEMBAYARAN_SPPT.JML_PBB_YG_DIBAYAR) AS PBB_YG_SDH_BYR, "
                                + "SUM(IPROTAXPBB.PEMBAYARAN_SPPT.JML_DENDA_SPPT) AS DENDASPPTYGSDHBYR, "
                                + "MAX(IPROTAXPBB.PEMBAYARAN_SPPT.PEMBAYARAN_SPPT_KE) AS PEMBAYARANKE "
                                + "FROM IPROTAXPBB.PEMBAYARAN_SPPT "
                                + "WHERE "								
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_PROPINSI=? AND "
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_DATI2=? AND "
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KECAMATAN=? AND "
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_KELURAHAN=? AND "
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_BLOK=? AND "
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.NO_URUT=? AND "
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.KD_JNS_OP=? AND "								
                                + "IPROTAXPBB.PEMBAYARAN_SPPT.THN_PAJAK_SPPT=?");

                                ps1.setString(1, propinsi);
                                ps1.setString(2, dati2);
                                ps1.setString(3, kecamatan);
                                ps1.setString(4, kelurahan);
                                ps1.setString(5, blok);
                                ps1.setString(6, urut);
                                ps1.setString(7, jns_op);
                                ps1.setString(8, tahunPajak);
                        
                                ResultSet rs1 = ps1.executeQuery();
                                double pbbYgSdhByr = 0.0;
                                // Sums read as 0 when no payment exists, so pembayaranKe is 1 for
                                // a first payment.
                                if (rs1.next()) {
                                        pbbYgSdhByr = rs1.getDouble("PBB_YG_SDH_BYR")
                                                - rs1.getDouble("DENDASPPTYGSDHBYR");
                                        db.pembayaranKe=rs1.getInt("PEMBAYARANKE") + 1;
                                } else{
                                        pbbYgSdhByr = 0.0;
                                        db.pembayaranKe=1;
                                }
                                ps1.close();
                                rs1.close();
                                // Outstanding tax is the SPPT amount minus tax already paid; zero
                                // or less is clamped to 0 with no penalty.
                                pbbYgHrsByr = pbb - pbbYgSdhByr;
                                if (pbbYgHrsByr <= 0.0) {
                                     pbbYgHrsByr = 0.0;
                                     denda = 0.0;
                                } else {
                                        ps1 = koneksi.prepareStatement("SELECT "
                                                        + "SUM(JML_POKOK_DENDA - JML_PENGURANGAN_DENDA) DENDA_STLH_PENGURANGAN "
                                                        + "FROM IPROTAXPBB.DENDA_ADM_SPPT "
                                                        + "WHERE "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.KD_PROPINSI=? AND "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.KD_DATI2=? AND "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.KD_KECAMATAN_PEMOHON=? AND "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.KD_KELURAHAN_PEMOHON=? AND "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.KD_BLOK_PEMOHON=? AND "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.NO_URUT_PEMOHON=? AND "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.KD_JNS_OP_PEMOHON=? AND "
                                                        + "IPROTAXPBB.DENDA_ADM_SPPT.THN_PAJAK_PERMOHONAN=? group by KD_PROPINSI, KD_DATI2, KD_KECAMATAN_PEMOHON, KD_KELURAHAN_PEMOHON, KD_BLOK_PEMOHON, NO_URUT_PEMOHON, KD_JNS_OP_PEMOHON, THN_PAJAK_PERMOHONAN");

                                        ps1.setString(1, propinsi);
                                        ps1.setString(2, dati2);
                                        ps1.setString(3, kecamatan);
                                        ps1.setString(4, kelurahan);
                                        ps1.setString(5, blok);
                                        ps1.setString(6, urut);
                                        ps1.setString(7, jns_op);
                                        ps1.setString(8, tahunPajak);
                                
                                        rs1 = ps1.executeQuery();
                                
                                        // A DENDA_ADM_SPPT record overrides the computed penalty,
                                        // as in hitungDenda2.
                                        if (rs1.next()) {
                                                denda = rs1.getDouble("DENDA_STLH_PENGURANGAN");
                                        }else {

                                                Calendar tglTempo = new GregorianCalendar();
                                                tglTempo.setTime(tglJatuhTempo);

                                                // Unlike hitungDenda2, the end date stays the
                                                // server's current date. The same bill can therefore
                                                // show a larger penalty on a later inquiry day.
                                                Calendar tglSekarang = new GregorianCalendar();
                                                tglSekarang.setTime(new Date());
                                                 		 denda =0;


                                                samakanWaktu(tglTempo);
                                                samakanWaktu(tglSekarang);
                                                if (tglTempo.before(tglSekarang)) {
                                                 ZoneId defaultZoneId = ZoneId.systemDefault();
                                                 Instant instant = tglTempo.toInstant();
                                                 LocalDate localDate = instant.atZone(defaultZoneId).toLocalDate();
                                                 Instant instant1 = tglSekarang.toInstant();
                                                 LocalDate localDate1 = instant1.atZone(defaultZoneId).toLocalDate();
                                                 Period diff =  Period.between(localDate, localDate1);
                                                            
                                                         totalSelisihTahun = diff.getYears();
                                                         totalSelisihBulan = diff.getMonths();
                                                         totalSelisiHari = diff.getDays();
                                                         // Same month rule as hitungDenda2: capped at 24 from
                                                         // two years; 12 plus months (plus one for extra
                                                         // days) in the second year; months plus one for
                                                         // extra days before that.
                                                         if(totalSelisihTahun>=2){
                                                             totalSelisihBulan=24;
                                                         }else if(totalSelisihTahun==1){
                                                             totalSelisihBulan=12+totalSelisihBulan;
                                                             if(totalSelisiHari>0){
                                                                 totalSelisihBulan=totalSelisihBulan+1;
                                                             }
                                                         }else if (totalSelisihTahun<=0){
                                                             if(totalSelisiHari>0){
                                                                 totalSelisihBulan=totalSelisihBulan+1;
                                                             }
                                                         }

                                                         

							 // Example: 200000 outstanding and 4 months 10 days late counts 5
							 // months, so 200000 × 0.02 × 5 = 20000.
							 denda = pbbYgHrsByr * 0.02 * totalSelisihBulan;
                                                }
                                        }
                                        ps1.close();
                                        rs1.close();
                                }
                                
                                // Same status_denda switch and waiver window as hitungDenda2, also
                                // checked against the current time.
                                String status_denda = properties.getProperty("status_denda");
                                if (status_denda.equals("0")) {
                                     denda=Math.round(denda);                        
                                }else {
                                    
                                     String tahun_awal = properties.getProperty("tahun_awal");
                                     String tahun_akhir = properties.getProperty("tahun_akhir");
                                     String tgl_awal = properties.getProperty("tgl_mulai");
                                     String tgl_akhir = properties.getProperty("tgl_berakhir");	
                                     
                                     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                     
                                     Date tgl_mulai = sdf.parse(tgl_awal);
                                     
                                     Date tgl_berakhir = sdf.parse(tgl_akhir);
                                     
                                     java.sql.Date tglSekarang = new java.sql.Date(System.currentTimeMillis()); 
                                     
                                     System.out.println(tglSekarang);
                                     int thnpjk = Integer.valueOf(tahunPajak);
                                     int tahun1 = Integer.valueOf(tahun_awal);
                                     int tahun2 = Integer.valueOf(tahun_akhir);

                                     if ((thnpjk >= tahun1) && (thnpjk <= tahun2) && (tglSekarang.before(tgl_berakhir)) && (tglSekarang.after(tgl_mulai))) {
                                         denda = 0.0;
                                     } else {
                                         denda=Math.round(denda);
                                     }
                                }
                                // Whole units via Math.round, then the casts fill DataBayar's long
                                // fields.
                                pbbYgHrsByr=Math.round(pbbYgHrsByr);
                                db.denda=(long) denda;
                                db.pokok= (long) pbbYgHrsByr;	
                                db.Tanggal_Transaksi=Tanggal_Transaksi;
                                db.Nama_WP_WR=nama;
                                // Address built as in hitungDenda2: street, kelurahan and
                                // kecamatan separated by spaces.
                                db.Alamat_WP_WR=alamat+" "+kel+" "+kec;

                                if(No_STS.trim().length()>=20){
                                    db.nopNpwpdNpwpr=potong(No_STS, 1, 18);
                                }else{
                                    db.nopNpwpdNpwpr=No_STS;	
                                }

                                db.mataAnggaran="411011001";
                                db.Uraian="PBB Perkotaan";
                                db.noSkpSkr="-";                            
            
                                          // Ends the loop at the first year still owing, as in
                                          // hitungDenda2.
                                          if (pbbYgHrsByr>0) {
                                              ps.close();
                                              break;
                                          }
                                } while(rs.next());  
                                rs.close();
                        }else{
                            // No matching row, so the inquiry answers 14.
                            db.pokok=-1;
                        } 
                        ps.close();
                        koneksi.close();
                    }
                        
		}catch(Exception ex){
			ex.printStackTrace();
			db.pokok=-2;//System Error	
		}
		
		return db;
	}
        
        
	/**
	 * Changes the given calendar in place: HOUR to 0, minute and second to 0, millisecond to 1.
	 * HOUR is the 12-hour field, so AM_PM is kept: an afternoon time becomes 12:00:00.001 and a
	 * morning time 00:00:00.001. Both calendars in the penalty comparison pass through here, so
	 * the shared millisecond value of 1 cancels out.
	 */
	private static void samakanWaktu(Calendar c) {
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 1);
	}
        
      
}
