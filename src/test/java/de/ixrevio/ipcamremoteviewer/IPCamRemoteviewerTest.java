package de.ixrevio.ipcamremoteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs of the viewer, worked through its own window
 */
public class IPCamRemoteviewerTest {

	private IPCamRemoteviewer viewer;

	private int port;

	/**
	 * Opens the viewer as main does, with a free port in the Port field
	 */
	@Before
	public void oeffnen() throws Exception {
		viewer = new IPCamRemoteviewer();
		try (ServerSocket frei = new ServerSocket(0)) {
			port = frei.getLocalPort();
		}
		SwingUtilities.invokeAndWait(() -> feld(4).setText("" + port));
	}

	/**
	 * Stops the server and closes the window
	 */
	@After
	public void schliessen() throws Exception {
		if (knopf("Stop") != null) {
			klick("Stop");
		}
		SwingUtilities.invokeAndWait(viewer::dispose);
	}

	/**
	 * Stop frees the port, also when it comes before the socket is open; Start after Stop listens again
	 */
	@Test
	public void startStopStart() throws Exception {
		PlainDocument gesperrt = new PlainDocument() { // the server thread reads the port only after Stop
			@Override
			public String getText(int offset, int length) throws BadLocationException {
				synchronized (IPCamRemoteviewerTest.this) {
					return super.getText(offset, length);
				}
			}
		};
		gesperrt.insertString(0, "" + port, null);
		SwingUtilities.invokeAndWait(() -> feld(4).setDocument(gesperrt));
		synchronized (this) {
			klick("Start");
			klick("Stop");
		}
		Thread.sleep(500); // the server thread has opened its socket and ended
		klick("Start");
		sende(100, 80);
		klick("Stop");
		warte(() -> { // the port is freed once the server thread wakes from accept()
			try (Socket socket = new Socket("localhost", port)) {
				return false;
			} catch (ConnectException e) {
				return true;
			}
		});
		klick("Start");
		sende(120, 90);
	}

	/**
	 * With a port that is not a number, Stop still turns the button back to Start
	 */
	@Test
	public void portKeineZahl() throws Exception {
		SwingUtilities.invokeAndWait(() -> feld(4).setText("x"));
		klick("Start");
		klick("Stop");
		assertTrue(knopf("Start") != null);
	}

	/**
	 * Pictures sent in one write, each on its own connection, are shown and the window grows
	 */
	@Test
	public void empfangen() throws Exception {
		klick("Start");
		sende(320, 240);
		sende(640, 480);
		warte(() -> viewer.getWidth() >= 640);
	}

	/**
	 * With Save ticked a received picture is written to the folder chosen with Path
	 */
	@Test
	public void speichern() throws Exception {
		File ordner = Files.createTempDirectory("ipcam").toFile();
		SwingUtilities.invokeLater(() -> knopf("Path").doClick());
		warte(() -> dialog() != null);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = dialog();
			chooser.setSelectedFile(ordner);
			chooser.approveSelection();
		});
		klick("Save");
		klick("Start");
		sende(200, 100);
		warte(() -> ImageIO.read(ordner.listFiles()[0]).getWidth() == 200);
		File[] dateien = ordner.listFiles();
		assertEquals(1, dateien.length);
		assertTrue(dateien[0].getName().matches("ipcam_\\d+\\.jpg"));
		assertEquals(100, ImageIO.read(dateien[0]).getHeight());
	}

	/**
	 * Check shows the address from the IP check stand-in, and nothing when it can't be reached
	 */
	@Test
	public void ipCheck() throws Exception {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IpCheckServer.java",
				"" + port).inheritIO().start();
		try {
			warte(() -> {
				new Socket("localhost", port).close();
				return true;
			});
			klick("Check");
			assertEquals("127.0.0.1", feld(9).getText());
		} finally {
			stub.destroy();
			stub.waitFor();
		}
		klick("Check");
		assertEquals("", feld(9).getText());
	}

	/**
	 * Sends a picture in one write on a connection of its own, sees the viewer close it and waits until it is shown
	 */
	private void sende(int breite, int hoehe) throws Exception {
		ByteArrayOutputStream daten = new ByteArrayOutputStream();
		daten.write((breite + "\n" + hoehe + "\n").getBytes());
		ImageIO.write(new BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_RGB), "jpg", daten);
		warte(() -> {
			try (Socket socket = new Socket("localhost", port)) {
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(daten.toByteArray());
				socket.shutdownOutput();
				return socket.getInputStream().read() == -1;
			}
		});
		warte(() -> viewer.webcam.getWidth() == breite && viewer.webcam.getHeight() == hoehe);
	}

	/**
	 * Waits up to ten seconds until the condition holds; an exception counts as not yet
	 */
	private static void warte(Callable<Boolean> bedingung) throws Exception {
		for (long ende = System.currentTimeMillis() + 10000; System.currentTimeMillis() < ende; Thread.sleep(50)) {
			try {
				if (bedingung.call()) {
					return;
				}
			} catch (Exception e) {
				// not yet
			}
		}
		fail("timed out");
	}

	/**
	 * Clicks a button of the window in the event thread
	 */
	private void klick(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> knopf(text).doClick());
	}

	/**
	 * @return the button or check box with the text, or null
	 */
	private AbstractButton knopf(String text) {
		return (AbstractButton) suche(viewer, c -> c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text));
	}

	/**
	 * @return the text field with that many columns: 4 is Port, 9 is IP
	 */
	private JTextField feld(int spalten) {
		return (JTextField) suche(viewer, c -> c instanceof JTextField && ((JTextField) c).getColumns() == spalten);
	}

	/**
	 * @return the file chooser of the window's open dialog, or null
	 */
	private JFileChooser dialog() {
		for (Window w : viewer.getOwnedWindows()) {
			Component chooser = suche(w, c -> c instanceof JFileChooser);
			if (w.isShowing() && chooser != null) {
				return (JFileChooser) chooser;
			}
		}
		return null;
	}

	/**
	 * @return the first component below the container that matches
	 */
	private static Component suche(Container container, java.util.function.Predicate<Component> passt) {
		for (Component c : container.getComponents()) {
			Component gefunden = passt.test(c) ? c : c instanceof Container ? suche((Container) c, passt) : null;
			if (gefunden != null) {
				return gefunden;
			}
		}
		return null;
	}
}
