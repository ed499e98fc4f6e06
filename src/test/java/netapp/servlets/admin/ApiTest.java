/*
 * Tests the admin Api servlet, BackupConfig, the UploadUnpack and Upload servlets, and the AppApi
 * and AppUpload command-line clients, all against an Httpd started on the temporary folder. start
 * points Parameters' backup folder, upload folder and backed-up file list at temporary paths and
 * aims both clients at the test server's port. stop restores the saved statics and closes the
 * servers, so tests do not leak state into each other. api, ack and nak call AppApi.invoke and
 * check the status pair of the reply.
 */
package netapp.servlets.admin;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import netapp.servlet.NetappRunnerTest;
import netapp.util.AppApi;
import netapp.util.AppUpload;
import netapp.util.Pairs;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Captured when JUnit builds the instance for each test, before start overwrites the statics.
	 */
	String[] files = Parameters.backupFiles;
	String backupDir = Parameters.backupDir, uploadDir = Parameters.uploadDir;
	File cfg;
	int port;

	@Before public void start() throws IOException {
		Parameters.backupDir = tmp.newFolder("backups").getPath();
		Parameters.uploadDir = tmp.newFolder("incoming").getPath();
		cfg = tmp.newFile("rc");
		Files.writeString(cfg.toPath(), "cfg");
		Parameters.backupFiles = new String[] { cfg.getPath() };
		// One chained assignment aims both clients and this test at the new server's port.
		port = AppApi.port = AppUpload.port = NetappRunnerTest.serve(tmp.getRoot().getPath());
	}

	@After public void stop() throws IOException {
		Parameters.backupFiles = files;
		Parameters.backupDir = backupDir;
		Parameters.uploadDir = uploadDir;
		// Resets the ports to 80 rather than to a saved value.
		AppApi.port = AppUpload.port = 80;
		// stop only touches the static server list, so a fresh instance closes the servers this
		// test opened.
		new NetappRunnerTest().stop();
	}

	Pairs api(String... args) {
		Pairs p = new Pairs();
		p.set("api", args[0]);
		// Each argument after the command is a CGI-encoded name=value string, sent with user root
		// and password pw.
		for (int i = 1; i < args.length; i++) p.addCGIEncodedValues(args[i]);
		return AppApi.invoke("127.0.0.1", "root", "pw", p);
	}

	String ack(String out, String... args) {
		Pairs p = api(args);
		// On failure the message shows the whole decoded reply.
		assertEquals(p.toDecodedString(), "ack", p.get("status"));
		return p.get(out);
	}

	void nak(String error, String... args) {
		Pairs p = api(args);
		assertEquals("nak", p.get("status"));
		assertTrue(p.get("error"), p.get("error").startsWith(error));
	}

	/**
	 * Builds an archive with one entry holding the single byte 'A'.
	 */
	byte[] zip(String name) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry(name));
			z.write('A');
		}
		return b.toByteArray();
	}

	String post(String servlet, String name, long crc, byte[] data) throws IOException {
		// Builds a multipart body with boundary xyz; the checksum travels as a crc32 parameter in
		// the part's disposition. ISO-8859-1 keeps the raw bytes intact through the string.
		String b = "--xyz\r\n", h = "Content-Disposition: form-data; name=\"" + name + "\"; crc32=\"" + crc + "\"\r\n\r\n";
		String body = b + h + new String(data, "ISO-8859-1") + b;
		return NetappRunnerTest.http(port, "POST /servlets/netapp.servlets.admin." + servlet
			+ " HTTP/1.0\r\nContent-Length: " + (body.length() + 4) + "\r\n\r\n" + body);
	}

	String main(boolean upload, String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Captures what main prints, restoring System.out even if main throws.
		System.setOut(new PrintStream(b));
		try {
			if (upload) AppUpload.main(args);
			else AppApi.main(args);
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}

	@Test public void apiCommands() throws Exception {
		// Placing u.zip in the upload folder lets listuploaded report it and lets unpack and
		// upgrade find it.
		Files.write(new File(Parameters.uploadDir, "u.zip").toPath(), zip("d/x.txt"));
		String rel = "relativedir=" + tmp.getRoot();
		assertEquals("/monitor/memorystats", ack("api14", "/util/help"));
		ack("status", "/util/debug", "enable=false");
		ack("status", "/util/gc");
		assertNotNull(ack("free", "/monitor/memorystats"));
		assertEquals("u.zip", ack("file0", "/util/listuploaded"));
		// relativedir roots extraction at the temporary folder, so entry d/x.txt lands there and
		// nfound counts one entry.
		assertEquals("1", ack("nfound", "/util/unpack", "file=u.zip", rel));
		assertEquals("1", ack("nfound", "/util/upgrade", "file=u.zip", rel));
		assertEquals("A", Files.readString(new File(tmp.getRoot(), "d/x.txt").toPath()));
		ack("status", "/util/download");
		ack("status", "/util/ONTAP", "cmd=reboot now");
		ack("status", "/util/reboot", "delay=1");
		assertEquals("s1", ack("backupname", "/config/backup/save", "file=s1"));
		assertEquals("s1", ack("list0", "/config/backup/list"));
		Files.writeString(cfg.toPath(), "changed");
		ack("status", "/config/backup/restore", "file=s1");
		// Restore writes the saved content back over the changed file.
		assertEquals("cfg", Files.readString(cfg.toPath()));
		ack("status", "/config/backup/delete", "file=s1");
		// A second delete fails, naming the missing backup.
		nak("File does not exist: s1", "/config/backup/delete", "file=s1");
		nak("Missing host/vals", "/monitor/getvar");
		nak("Exception while executing cmd=ls", "/util/ONTAP", "cmd=ls");
		nak("Unable to parse delay", "/util/reboot", "delay=x");
		nak("No such command or class: /no/such", "/no/such");
		assertTrue(NetappRunnerTest.get(port, "/servlets/netapp.servlets.admin.Api").endsWith("\r\n\r\nerror=No+api+parameter&status=nak\r\n"));
		// reboot with delay=1 starts a RebootThread; joining every such thread lets it finish
		// before the next test.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof RebootThread) t.join();
	}

	@Test public void backupConfig() throws Exception {
		String b = "/servlets/netapp.servlets.admin.BackupConfig";
		assertTrue(NetappRunnerTest.get(port, b).contains("Configuration Backup Menu"));
		// A backup page lists each saved file's path after a <br>.
		assertTrue(NetappRunnerTest.get(port, b + "?cmd=backup&file=k1").contains("<br>" + cfg + "\r\n"));
		assertTrue(NetappRunnerTest.get(port, b + "?cmd=list").contains("<td><p>k1</td>"));
		Files.writeString(cfg.toPath(), "changed");
		assertTrue(NetappRunnerTest.get(port, b + "?cmd=restore&file=k1").contains("has been restore!"));
		assertEquals("cfg", Files.readString(cfg.toPath()));
		NetappRunnerTest.get(port, b + "?cmd=delete&file=k1");
		assertEquals(0, new File(Parameters.backupDir).list().length);
		// The name R&D is HTML-escaped in the page and URL-encoded as R%26D in the restore link.
		assertTrue(NetappRunnerTest.get(port, b + "?cmd=backup&file=R%26D").contains("is:R&amp;D</h2>"));
		String l = NetappRunnerTest.get(port, b + "?cmd=list");
		assertTrue(l, l.contains("<td><p>R&amp;D</td>") && l.contains("?cmd=restore&file=R%26D>"));
		assertTrue(NetappRunnerTest.get(port, b + "?cmd=restore&file=R%26D").contains("(R&amp;D)"));
		assertTrue(NetappRunnerTest.get(port, b + "?cmd=restore").contains("You must specify a file!"));
	}

	@Test public void upgradeErrorKeepsBootImage() throws Exception {
		File boot = new File("/etc/boot"), x86 = new File(boot, "netapp-x86");
		// Skipped when a boot image already exists, so the test only creates and removes its own
		// marker file. Both failed upgrades must leave the marker unchanged.
		assumeFalse(x86.exists());
		boolean made = boot.mkdir();
		try {
			Files.writeString(x86.toPath(), "image");
			Files.writeString(new File(Parameters.uploadDir, "n.zip").toPath(), "not a zip");
			nak("No files found", "/util/upgrade", "file=n.zip");
			assertEquals("image", Files.readString(x86.toPath()));
			// Truncated to 33 bytes, the archive fails partway through reading, which gives
			// "IOException while unzipping".
			Files.write(new File(Parameters.uploadDir, "t.zip").toPath(), Arrays.copyOf(zip("t"), 33));
			nak("IOException while unzipping", "/util/upgrade", "file=t.zip", "relativedir=" + tmp.getRoot());
			assertEquals("image", Files.readString(x86.toPath()));
		} finally {
			x86.delete();
			new File(boot, "netapp-x86.old").delete();
			if (made) boot.delete();
		}
	}

	@Test public void uploadUnpack() throws Exception {
		File dest = new File(tmp.getRoot(), "out/a.txt");
		// The entry name is dest's absolute path, so unpacking writes straight to dest. The page
		// then lists that path and "Done!".
		byte[] z = zip(dest.getPath());
		CRC32 crc = new CRC32();
		crc.update(z);
		assertTrue(post("UploadUnpack", "z.zip", crc.getValue(), z).contains("<br>" + dest + "\r\n<h2>Done!</h2>"));
		assertEquals("A", Files.readString(dest.toPath()));
		// The uploaded archive is also kept, byte for byte, under the upload folder.
		assertArrayEquals(z, Files.readAllBytes(new File(Parameters.uploadDir, "z.zip").toPath()));
		// A declared checksum of 1 is refused, and the reply names both the sent and the computed
		// value.
		assertTrue(post("Upload", "y", 1, z).endsWith("\r\n\r\nerror=CRC+mismatch%2C+sent%3D1+computed%3D" + crc.getValue() + "&status=nak\r\n"));
	}

	@Test public void appApi() throws Exception {
		// By default the reply is one CGI-encoded line. With -x it comes one pair per line. With
		// -e and -u the pairs share a line joined by & but are not URL-encoded.
		assertTrue(main(false, "127.0.0.1", "pw", "/util/help").startsWith("api0=%2Futil%2Fhelp&api1="));
		assertTrue(main(false, "-x", "127.0.0.1", "pw", "/util/listuploaded").startsWith("nfiles=0\nstatus=ack\n"));
		assertEquals("error=No such command or class: /x&status=nak\n", main(false, "-e", "-u", "me", "127.0.0.1", "pw", "/x"));
	}

	@Test public void appUpload() throws Exception {
		File z = tmp.newFile("p.zip");
		Files.write(z.toPath(), zip("p"));
		// Arguments are host, password, local file and name on the server; the file is stored
		// under that name.
		assertEquals("status=ack\n", main(true, "127.0.0.1", "pw", z.getPath(), "t.zip"));
		assertArrayEquals(Files.readAllBytes(z.toPath()), Files.readAllBytes(new File(Parameters.uploadDir, "t.zip").toPath()));
		// A missing local file gives a nak whose error starts with the encoded "AppUpload
		// IOException".
		assertTrue(main(true, "-u", "me", "127.0.0.1", "pw", "/none.zip", "t.zip").startsWith("status=nak&error=AppUpload+IOException"));
	}

	/**
	 * This one-shot server reads the headers, then exactly Content-Length body bytes. If the
	 * client declared more than it sent, readFully would wait out the 5-second timeout and no ack
	 * would be sent, so the assertion checks the declared length matches what is sent.
	 */
	@Test public void appUploadSendsDeclaredLength() throws Exception {
		File z = tmp.newFile("q.zip");
		Files.write(z.toPath(), zip("q"));
		java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		AppUpload.port = ss.getLocalPort();
		Thread t = new Thread(() -> {
			try (java.net.Socket c = ss.accept()) {
				c.setSoTimeout(5000);
				java.io.DataInputStream in = new java.io.DataInputStream(c.getInputStream());
				int n = 0;
				// Header lines are read up to the blank line that ends them.
				for (String l; !(l = in.readLine()).isEmpty(); )
					if (l.startsWith("Content-Length: ")) n = Integer.parseInt(l.substring(16));
				in.readFully(new byte[n]); // as a server that reads the whole body
				c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nstatus=ack\r\n".getBytes());
			} catch (IOException e) {
			}
		});
		t.start();
		assertEquals("status=ack\n", main(true, "127.0.0.1", "pw", z.getPath(), "q.zip"));
		t.join();
		ss.close();
	}
}
