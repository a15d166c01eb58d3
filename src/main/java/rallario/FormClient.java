/*
 * Builds a Swing window and hands its text field, two text areas and payment button to a
 * MesinIsoClient, which reads the NOP field and fills the areas. The frame listens to its four
 * buttons and turns each click into a client call, chosen by the button's action command. Connect
 * and Disconnect open and close the client's link. Inquiry sends a 0200 with processing code
 * 360000, and Payment sends a 0200 with 560000. Exceptions from these calls go to the reply area,
 * not to the event thread. main passes a host and port to the client before showing the window.
 */
package rallario;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Teller test window around MesinIsoClient. Host and port may be given on the command line, e.g.
 * "127.0.0.1 3001"; otherwise the client's defaults stay.
 */
public class FormClient extends JFrame implements ActionListener {

    MesinIsoClient klien = new MesinIsoClient();

    public FormClient() {
        super("Client PBB");
        // The components are client fields, so they must exist before any button press reaches the
        // client.
        klien.tfNopTahun = new JTextField(22);
        klien.taEcho = new JTextArea(6, 60);
        klien.taBalasan = new JTextArea(8, 60);
        klien.btnPayment = new JButton("Payment");

        JPanel panel = new JPanel();
        panel.add(new JLabel("NOP + Tahun"));
        panel.add(klien.tfNopTahun);
        // A button's label is its action command, and actionPerformed switches on it, so a renamed
        // label needs a matching case.
        for (String perintah : new String[] {"Connect", "Disconnect", "Inquiry"}) {
            JButton tombol = new JButton(perintah);
            tombol.addActionListener(this);
            panel.add(tombol);
        }
        // The payment button stays a client field rather than a local one because the client shows
        // it once an inquiry is answered 00.
        klien.btnPayment.addActionListener(this);
        panel.add(klien.btnPayment);

        add(panel, BorderLayout.NORTH);
        add(new JScrollPane(klien.taBalasan), BorderLayout.CENTER);
        add(new JScrollPane(klien.taEcho), BorderLayout.SOUTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
        // Sized with the payment button, which stays hidden until an inquiry is answered 00.
        klien.btnPayment.setVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            switch (e.getActionCommand()) {
                case "Connect":
                    klien.buatKoneksi();
                    break;
                case "Disconnect":
                    klien.putusKoneksi();
                    break;
                case "Inquiry":
                    klien.kirimPesan("0200", "360000");
                    break;
                case "Payment":
                    klien.kirimPesan("0200", "560000");
                    break;
            }
        } catch (Exception ex) {
            // A failure such as a refused connect replaces whatever reply text was shown before.
            klien.taBalasan.setText(ex.toString());
        }
    }

    public static void main(String[] args) {
        FormClient form = new FormClient();
        // Only exactly two arguments are used. A port that is not a number throws
        // NumberFormatException before the window appears.
        if (args.length == 2) {
            form.klien.ip = args[0];
            form.klien.port = Integer.parseInt(args[1]);
        }
        form.setVisible(true);
    }
}
