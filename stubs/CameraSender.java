import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Stand-in for the network camera (a device): sends each picture file as the camera does,
 * on a connection of its own: the width line, the height line, the JPEG bytes.
 * Usage: java stubs/CameraSender.java HOST PORT FILE...
 */
public class CameraSender {

	/**
	 * Main
	 */
	public static void main(String[] args) throws Exception {
		for (int i = 2; i < args.length; i++) {
			byte[] jpeg = Files.readAllBytes(new File(args[i]).toPath());
			BufferedImage bild = ImageIO.read(new ByteArrayInputStream(jpeg));
			try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
				OutputStream out = socket.getOutputStream();
				out.write((bild.getWidth() + "\n" + bild.getHeight() + "\n").getBytes());
				out.write(jpeg);
			}
		}
	}
}
