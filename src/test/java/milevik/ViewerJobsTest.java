/*
 * Starts the web app in embedded Jetty and a separate conversion server process, then drives the
 * servlets over HTTP and checks both their answers and the files they leave under the data folder.
 * start() must finish before any test, because it sets the shared base URL and waits for the
 * conversion port. The call, body, text and save helpers build every request. All tests share the
 * data folders, so each one uses its own file names to keep from seeing another's files.
 */
package milevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app on the shipped web.xml in Jetty, with the conversion server stand-in from stubs/ on the port that
 * proxyserver names, and the folders under $VIEWERDATA (set by Surefire).
 */
public class ViewerJobsTest {
	/**
	 * Three /Type /Page objects beside one /Pages node, which the conversion server does not
	 * count; the tests on counts, page 4 and enterprise conversion rely on exactly 3 pages.
	 */
	private static final String	PDF	= "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Count 3>> endobj\n"
			+ "3 0 obj <</Type /Page>> endobj\n4 0 obj <</Type /Page>> endobj\n5 0 obj <</Type /Page>> endobj\n%%EOF\n";

	/**
	 * If VIEWERDATA is unset, getenv gives null and new File(null) throws, failing the class
	 * before any test runs.
	 */
	private static File			data	= new File(System.getenv("VIEWERDATA"));
	private static Server		server;
	private static Process		conversionServer;
	private static String		base;

	@BeforeClass
	public static void start() throws Exception
		{
		// Emptying the folders keeps a cached page or count from an earlier run from answering for
		// a new one; delete() fails without notice on non-empty subfolders.
		for (String folder : new String[] { "source", "target", "markups" })
			{
			new File(data, folder).mkdirs();
			for (File f : new File(data, folder).listFiles())
				f.delete();
			}
		// Runs the single source file with the java launcher of the JRE running the tests, so the
		// relative stubs/ path needs the project folder as working directory.
		conversionServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConversionServer.java").redirectErrorStream(true)
				.redirectOutput(new File("target/conversion-server.log")).start();

		// Port 0 lets the system pick a free port; the real one is read back into base below.
		server = new Server(0);
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		// Loads classes from the test classpath first, so the servlets on it are the ones the app
		// runs.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();

		// Polls port 8091 up to 200 times, 100 ms apart (about 20 s); if it never opens, start()
		// still returns and the tests fail on their first conversion.
		for (int i = 0; i < 200; i++)
			{
			try (Socket s = new Socket("localhost", 8091))
				{
				return;
				}
			catch (IOException e)
				{
				Thread.sleep(100);
				}
			}
		}

	@AfterClass
	public static void stop() throws Exception
		{
		server.stop();
		conversionServer.destroy();
		}

	/**
	 * Opening the output stream sends the request with the form as its body; without a form,
	 * nothing is sent until the response is read.
	 */
	private static HttpURLConnection call(String method, String path, String form) throws IOException
		{
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (form != null)
			{
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream())
				{
				out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
		return c;
		}

	private static byte[] body(HttpURLConnection c) throws IOException
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Error statuses give their body only through getErrorStream, which can be null, so an
		// answer without a body yields an empty array that the tests read as "sent nothing".
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
			{
			if (in != null)
				in.transferTo(bytes);
			}
		return bytes.toByteArray();
		}

	private static String text(String method, String path, String form) throws IOException
		{
		return new String(body(call(method, path, form)), StandardCharsets.UTF_8);
		}

	private static String save(String fileName, String annotationName, String annotations) throws IOException
		{
		// Only annotations is encoded, so names such as ../x reach the servlet as typed.
		return text("POST", "/savemarkup", "fileName=" + fileName + "&annotationName=" + annotationName + "&annotations="
				+ URLEncoder.encode(annotations, "UTF-8"));
		}

	private static void source(String name) throws IOException
		{
		Files.write(new File(data, "source/" + name).toPath(), PDF.getBytes(StandardCharsets.ISO_8859_1));
		}

	@Test
	public void saveWritesTheMarkupFile() throws Exception
		{
		assertEquals("<root><saveAnnotationResponse saved='1'/></root>", save("s.pdf", "mine", "<markup a='1'/>").trim());
		assertEquals("<markup a='1'/>", new String(Files.readAllBytes(new File(data, "markups/s.pdf_mine.xml").toPath()), StandardCharsets.UTF_8));
		}

	@Test
	public void listShowsOnlyTheDocumentsMarkups() throws Exception
		{
		save("l.pdf", "one", "<a/>");
		save("xl.pdf", "two", "<b/>");
		// xl.pdf_two.xml also contains "l.pdf_", so this shows the listing matches on the name's
		// start, not on any part of it.
		assertEquals("<annotationFiles><annotation label='one' name='l.pdf_one.xml' /></annotationFiles>", text("GET", "/listmarkup?fileName=l.pdf", null));
		}

	@Test
	public void openSendsTheSavedMarkupBack() throws Exception
		{
		save("o.pdf", "notes", "<markup text='x &amp; y'/>");
		assertEquals("<markup text='x &amp; y'/>", text("POST", "/openmarkup", "annotationName=o.pdf_notes.xml"));
		}

	@Test
	public void pathsOutOfTheMarkupsFolderAreRefused() throws Exception
		{
		// Placed in the data root, one step above markups, where ../secret.xml points.
		Files.write(new File(data, "secret.xml").toPath(), "<secret/>".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection open = call("GET", "/openmarkup?annotationName=../secret.xml", null);
		assertEquals(500, open.getResponseCode());
		assertFalse(new String(body(open), StandardCharsets.UTF_8).contains("<secret/>"));

		assertFalse(save("../x", "y", "<z/>").contains("saved='1'"));
		// Had "../x" been accepted, the markup would have landed here as x_y.xml.
		assertFalse(new File(data, "x_y.xml").exists());
		}

	@Test
	public void documentsOutOfTheirFoldersAreRefused() throws Exception
		{
		Files.write(new File(data, "outside.pdf").toPath(), PDF.getBytes(StandardCharsets.ISO_8859_1));
		// the folder that ../outside.pdf's pages and count would go to
		new File(data, "target/__").mkdir();
		assertEquals(0, body(call("GET", "/getdocument?fileName=../outside.pdf", null)).length);
		assertEquals(0, body(call("GET", "/getpagecount?fileName=../outside.pdf", null)).length);

		// nor is a page from out of the target folder sent as a cached one
		source("t.pdf");
		new File(data, "target/t_pdf_1").mkdir();
		Files.write(new File(data, "outside.swf").toPath(), "outside".getBytes(StandardCharsets.UTF_8));
		// The page name resolves through target/t_pdf_1/../../ to data/outside.swf, which must not
		// be sent.
		assertEquals(0, body(call("GET", "/getdocument?fileName=t.pdf&pageNumber=1/../../outside", null)).length);
		}

	@Test
	public void placeholdersWithUnderscoresAndDigitsAreReplaced()
		{
		// Passes only if VIEWER_DATA_2 is set to the same folder as VIEWERDATA.
		assertEquals(data + "/markups/", Utils.inlineEnvVariables("%VIEWER_DATA_2%/markups/"));
		}

	@Test
	public void pageCountIsAskedOnceThenCached() throws Exception
		{
		source("c.pdf");
		// The name becomes c_pdf plus _pagecount.txt for the cache file checked next.
		assertEquals("pages=3", text("GET", "/getpagecount?fileName=c.pdf", null));
		File cache = new File(data, "target/c_pdf_pagecount.txt");
		assertEquals("3", new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).trim());

		// the cached value is answered, not a new count
		Files.write(cache.toPath(), "7\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("pages=7", text("GET", "/getpagecount?fileName=c.pdf", null));
		}

	@Test
	public void viewSendsTheConvertedPage() throws Exception
		{
		source("v.pdf");
		HttpURLConnection c = call("GET", "/getdocument?fileName=v.pdf&pageNumber=2", null);
		byte[] swf = body(c);
		assertEquals("application/swf", c.getContentType());
		assertEquals("inline; filename=v_pdf_2.swf", c.getHeaderField("Content-Disposition"));
		// "FWS" opens an uncompressed SWF, which the conversion server writes for each page.
		assertEquals("FWS", new String(swf, 0, 3, StandardCharsets.ISO_8859_1));

		// a cached page is sent without a new conversion; no pageNumber means page one
		File pageOne = new File(data, "target/v_pdf_1.swf");
		// Only page 2 was converted above, so this file is new, and getting it back proves no
		// conversion replaced it.
		Files.write(pageOne.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals("cached".getBytes(StandardCharsets.UTF_8), body(call("GET", "/getdocument?fileName=v.pdf", null)));
		}

	@Test
	public void pagePastTheEndSendsNothing() throws Exception
		{
		source("p.pdf");
		assertEquals(0, body(call("GET", "/getdocument?fileName=p.pdf&pageNumber=4", null)).length);
		// The conversion server writes no file for a page past the count, and the servlet leaves
		// no empty file behind.
		assertFalse(new File(data, "target/p_pdf_4.swf").exists());
		}

	@Test
	public void enterpriseConvertsEveryPage() throws Exception
		{
		source("e.pdf");
		body(call("GET", "/getdocument?fileName=e.pdf&enterprise=1", null));
		// Each page's file takes the name of the target with _<page> before .swf.
		for (int page = 1; page <= 3; page++)
			assertTrue(new File(data, "target/e_pdf_" + page + ".swf").length() > 0);
		assertFalse(new File(data, "target/e_pdf_4.swf").exists());
		}

	@Test
	public void missingSourceGetsNoBody() throws Exception
		{
		assertEquals(0, body(call("GET", "/getdocument?fileName=none.pdf", null)).length);
		assertEquals(0, body(call("GET", "/getpagecount?fileName=none.pdf", null)).length);
		}
	}
