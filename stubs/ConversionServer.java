/*
 * Stand-in for the outside document conversion server that the servlets reach at <proxyserver>/convert2swf.
 * It is not a renderer: it counts a document's pages and writes a blank placeholder SWF movie for each converted page.
 *
 * Start: java stubs/ConversionServer.java [port]   (default port 8091, as web.xml's proxyserver names)
 *
 * singlefile=1&source=P&pagecount - answers P's page count on the first line
 * pages=N&source=P&target=T - writes page N of P to T, nothing if P has no page N
 * enterprise=1|2|3&source=P&target=T - writes every page of P to T with .swf replaced by _<page>.swf
 * Parameters it does not know are ignored.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConversionServer {

	// a page object of a PDF, not the /Pages tree node
	private static final Pattern	PDF_PAGE	= Pattern.compile("/Type\\s*/Page\\b");

	public static void main(String[] args) throws IOException
		{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/convert2swf", ConversionServer::convert);
		server.start();
		System.out.println("conversion server stand-in listening on http://localhost:" + port + "/convert2swf");
		}

	private static void convert(HttpExchange exchange) throws IOException
		{
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&"))
			{
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}

		int status = 200;
		String answer;
		String source = params.get("source");
		String target = params.get("target");
		File sourceFile = new File(source == null ? "" : source);

		if ( !sourceFile.isFile() || sourceFile.length() == 0)
			{
			status = 404;
			answer = "source not found or empty: " + source;
			}
		else if ("1".equals(params.get("singlefile")) && params.containsKey("pagecount"))
			{
			answer = pageCount(sourceFile) + "\nsource: " + source;
			}
		else if (target != null && params.containsKey("pages"))
			{
			int page = Integer.parseInt(params.get("pages"));
			if (page >= 1 && page <= pageCount(sourceFile))
				{
				Files.write(new File(target).toPath(), blankMovie());
				answer = "converted page " + page + " to " + target;
				}
			else
				answer = "no page " + page + " in " + source;
			}
		else if (target != null && params.get("enterprise") != null && params.get("enterprise").matches("[123]"))
			{
			int pages = pageCount(sourceFile);
			byte[] movie = blankMovie();
			for (int page = 1; page <= pages; page++)
				Files.write(new File(target.replaceFirst("\\.swf$", "_" + page + ".swf")).toPath(), movie);
			answer = "converted " + pages + " pages to " + target;
			}
		else
			{
			status = 400;
			answer = "unknown conversion request: " + query;
			}

		System.out.println(status + " " + answer.replace('\n', ' '));
		byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
			{
			out.write(body);
			}
		}

	// number of page objects for a PDF, 1 for any other non-empty file
	private static int pageCount(File source) throws IOException
		{
		String content = new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1);
		if ( !content.startsWith("%PDF") && !source.getName().toLowerCase().endsWith(".pdf"))
			return 1;

		int pages = 0;
		Matcher m = PDF_PAGE.matcher(content);
		while (m.find())
			pages++;
		return pages;
		}

	// an empty white 550x400 SWF movie of one frame
	private static byte[] blankMovie()
		{
		// frame size rectangle in twips: 15 bits a field, xMin xMax yMin yMax
		StringBuilder bits = new StringBuilder(bin(15, 5) + bin(0, 15) + bin(550 * 20, 15) + bin(0, 15) + bin(400 * 20, 15));
		while (bits.length() % 8 != 0)
			bits.append('0');

		ByteArrayOutputStream movie = new ByteArrayOutputStream();
		movie.write(new byte[] { 'F', 'W', 'S', 10, 0, 0, 0, 0 }, 0, 8);
		for (int i = 0; i < bits.length(); i += 8)
			movie.write(Integer.parseInt(bits.substring(i, i + 8), 2));
		// frame rate 24 (8.8 fixed), one frame, SetBackgroundColor white, ShowFrame, End
		movie.write(new byte[] { 0, 24, 1, 0, 0x43, 0x02, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x40, 0, 0, 0 }, 0, 13);

		byte[] bytes = movie.toByteArray();
		for (int i = 0; i < 4; i++)
			bytes[4 + i] = (byte) (bytes.length >> (8 * i));
		return bytes;
		}

	private static String bin(int value, int width)
		{
		return String.format("%" + width + "s", Integer.toBinaryString(value)).replace(' ', '0');
		}
	}
