/*
 * A Swing window that shows images pushed to it over TCP. Start launches a ServerThread that
 * listens on the Port field. Each connection sends a width line, a height line, then encoded image
 * bytes up to end of stream. zeigeBild decodes these on the server thread, stores the image and
 * size for BildPanel to paint, and optionally saves a jpg in picPath. Stop raises the thread's
 * quit flag and closes its server socket. Check fills the IP field with text cut from a fetched
 * web page line.
 */
package de.ixrevio.ipcamremoteviewer;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Sample Java image viewer
 */
public class IPCamRemoteviewer extends JFrame {

	private static final long serialVersionUID = 5951515313810068529L;

	private BildPanel bildPanel = new BildPanel();

	private JTextField ipField = new JTextField(9), portField = new JTextField("80", 4);

	private JCheckBox savePic = new JCheckBox("Save");

	/**
	 * Latest decoded image, written on the server thread and drawn by BildPanel; while null
	 * nothing is painted.
	 */
	public BufferedImage webcam = null;

	/**
	 * Shared scratch buffer for loadInputStream; it only ever serves the single server thread, and
	 * its initial capacity grows for larger images.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream(40000);

	private byte[] buffer = new byte[4096];

	/**
	 * Unstarted placeholder so windowClosing and Stop have an object to flag; Start replaces it,
	 * because a Thread can be started only once.
	 */
	private ServerThread server = new ServerThread();

	/**
	 * Window height measured with no image, added to the image height when enlarging the window.
	 */
	private int fHoehe;

	/**
	 * Image height and width come from the first two lines of each connection and set the draw
	 * size.
	 */
	private int bHoehe;

	private int bBreite;
	
	private String picPath = "."; // the working directory until Path chooses one
	
	private FileImageOutputStream outPic;

	/**
	 * Main
	 */
	public static void main(String[] args) {
		new IPCamRemoteviewer();
	}

	/**
	 * Constructor
	 */
	public IPCamRemoteviewer() {
		super("AndIPCamViewer");
		add(bildPanel, BorderLayout.CENTER);
		add(getEingabePanel(), BorderLayout.NORTH);
		pack();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				// Only raises the quit flag; EXIT_ON_CLOSE ends the process.
				server.threadEnde = true;
			}
		});
		setVisible(true);
		fHoehe = getHeight(); // remember form Height
	}
	
	/**
	 * Get external IP address
	 * 
	 * @return ip
	 */
	private String getInetURL() {
		String read = "";
		try {
			URL url = new URL("http://www.ipcheck.example/ip.php");
			BufferedReader br1 = new BufferedReader(new InputStreamReader(url.openStream()));
			String zeile = br1.readLine();
			br1.close();
			// Keeps the characters from index 12 up to the first '<'; for a 20-character line
			// whose first '<' is at index 16 this is indexes 12 to 15.
			read = zeile.substring(12, zeile.indexOf("<"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException | NullPointerException | IndexOutOfBoundsException e) { // also no answer line, or one of another form
			e.printStackTrace();
		}

		// Empty string whenever the fetch or the cut fails.
		return read;
	}

	/**
	 * creates entry panel
	 * 
	 * @return entry panel
	 */
	private JPanel getEingabePanel() {
		// use of JGoodies: http://www.jgoodies.com
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout());
		// Five columns: label, gap, field, gap, button; each append below puts its label and two
		// components into columns 1, 3 and 5.
		builder.appendColumn("left:pref");
		builder.appendColumn("3dlu");
		builder.appendColumn("right:pref");
		builder.appendColumn("3dlu");
		builder.appendColumn("right:pref");
		builder.append("Images", savePic, new JButton(new ImagePathAction()));
		builder.nextLine();
		builder.append("Port:", portField, new JButton(new StartStopAction()));
		builder.nextLine();
		builder.append("IP:", ipField, new JButton(new InetCheckAction()));
		return builder.getPanel();
	}

    /**
     * Check external IP address
     */
	private class InetCheckAction extends AbstractAction {

		private static final long serialVersionUID = 6480114023196623332L;

		/**
		 * Default constructor
		 */
		public InetCheckAction() {
			super("Check");
		}

		/**
		 * action performed event
		 */
		public void actionPerformed(ActionEvent event) {
			// Runs on the event thread, so the window does not respond until the request returns.
			ipField.setText(getInetURL());
		}
	}
	
    /**
     * Get image path
     */
	private class ImagePathAction extends AbstractAction {

		private static final long serialVersionUID = 6480114023196623332L;

		/**
		 * Default constructor
		 */
		public ImagePathAction() {
			super("Path");
		}

		/**
		 * action performed event
		 */
		public void actionPerformed(ActionEvent event) {
	        JFileChooser chooser = new JFileChooser();
	        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	        chooser.setAcceptAllFileFilterUsed(false);
	        chooser.setDialogTitle("Picture Directory");
	        int returnVal = chooser.showSaveDialog(IPCamRemoteviewer.this);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	        	// On cancel picPath keeps its previous value.
	        	picPath = chooser.getSelectedFile().toString();
	         }
		}
	}

    /**
     * Start or stop server thread
     */
	private class StartStopAction extends AbstractAction {

		private static final long serialVersionUID = -9066011656305431613L;

		/**
		 * Default constructor
		 */
		public StartStopAction() {
			super("Start");
		}

		/**
		 * action performed event
		 */
		public void actionPerformed(ActionEvent event) {
			// The button's own text holds the running state, so it must read exactly "Start".
			if (((JButton) event.getSource()).getText().equals("Start")) {
				server = new ServerThread();
				server.start();
				((JButton) event.getSource()).setText("Stop");
			} else {
				server.threadEnde = true;
				try {
					// A closed socket makes accept throw, and run then ends through its isClosed
					// check; if run has not yet opened the socket this throws and is caught.
					server.serversocket.close(); // ends accept() at once
				} catch (Exception e) {
					e.printStackTrace();
				}
				((JButton) event.getSource()).setText("Start");
			}
		}
	}

/**
 * Display an image
 * 
 * @param input is receiving image stream
 */
	private void zeigeBild(InputStream input) {
		// readLine reads bytes up to \n, \r or \r\n, one byte per character.
		try (DataInputStream dataInput = new DataInputStream(input)) { // reads the size lines without reading past them; closing it closes the connection
			// A non-numeric line throws NumberFormatException, which is not caught here but by
			// run's catch.
			bBreite = Integer.parseInt(dataInput.readLine());
			bHoehe = Integer.parseInt(dataInput.readLine());
			// Reads until the sender closes its side, so the client must end the stream after the
			// image.
			byte[] buffer = loadInputStream(dataInput);
			// ImageIO.read gives null for an unrecognized format, leaving webcam null and the
			// panel unpainted.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(buffer));
			
			webcam = image;
			if (savePic.isSelected()) {
				// Name uses the current time in milliseconds.
				outPic = new FileImageOutputStream(new File(picPath + "/ipcam_" + new Date().getTime() + ".jpg"));
				try {
					ImageIO.write(image, "jpg", outPic);
					outPic.flush();
				} finally {
					outPic.close();
				}
			}
			bildPanel.repaint();

			// Example: a 640x480 image with fHoehe 120 sets the window to 640x600 if it is
			// narrower than 640 or lower than 600.
			if (getWidth() < bBreite || getHeight() < fHoehe+bHoehe) {
				setSize(bBreite, fHoehe+bHoehe); // adjust form size if needed
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Load stream into byte array:
	 * 
	 * @param in is input stream
	 * @return byte array
	 * @throws IOException
	 */
	protected byte[] loadInputStream(InputStream in) throws IOException {
		try {
			// Reset first so bytes from an earlier image are not prepended.
			out.reset();
			int bytesRead = in.read(buffer);

			while (bytesRead != -1) {
				out.write(buffer, 0, bytesRead); // write to the stream
				bytesRead = in.read(buffer);
			}
			return out.toByteArray();
		} finally {
			// Reset again after the copy so the next call starts empty, even after an exception.
			out.reset();
		}
	}
	
   /**
    * -------- Panel for overwriting of JPanel --------
    */
	private class BildPanel extends JPanel {
		private static final long serialVersionUID = 2313865130204140526L;

		/**
		 * Overrides the update event of the panel
		 */
		@Override
		public void update(Graphics g) {
			if (webcam != null) {
				// The image is drawn scaled to the size lines' width and height at the top left.
				g.drawImage(webcam, 0, 0, bBreite, bHoehe, this);
			}
		}

		/**
		 * Overrides the paint event of the panel
		 */
		@Override
		public void paint(Graphics g) {
			// Replaces normal painting, so no background is cleared before drawing.
			update(g);
		}
	}

    /**
     * -------- TCP-Server --------
     */
	private class ServerThread extends Thread {
		ServerSocket serversocket;

		Socket connectionsocket;

		/**
		 * Volatile because the event thread writes it and this thread reads it.
		 */
		public volatile boolean threadEnde = false; // quit flag

		/**
		 * socket server
		 */
		@Override
		public void run() {
			try {
				serversocket = new ServerSocket(Integer.parseInt(portField.getText()));
				sleep(200);
			} catch (Exception e) {
				System.out.println(e);
				return;
			}

			while (!threadEnde) {

				try {
					// If accept throws, connectionsocket keeps its previous value, or null before
					// the first connection, which throws below and is caught.
					connectionsocket = serversocket.accept();
				} catch (IOException ioe) {
					System.out.println(ioe);
				}

				try {
					// An accepted socket is connected, so a closed server socket is what stops the
					// loop.
					if (!serversocket.isClosed() && connectionsocket.isConnected()) {
						zeigeBild(connectionsocket.getInputStream());
					} else {
						threadEnde = true;
					}
				} catch (Exception e) {
					System.out.println(e);
				}
			}
			try {
				serversocket.close(); // also when Stop came before the socket was open
			} catch (IOException e) {
				System.out.println(e);
			}
			// Cleared so a later Start begins from a fresh ServerThread state.
			serversocket = null;
			connectionsocket = null;
		}
	}
}
