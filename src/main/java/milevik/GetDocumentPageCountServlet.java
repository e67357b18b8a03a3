package milevik;

public class GetDocumentPageCountServlet extends GetPageCountServlet {
	private static final long	serialVersionUID	= 5309614787264391068L;

	/**
	 * The conversion server's flag that asks for the document's page count.
	 */
	@Override
	String pageCountParam()
		{
		return "pagecount";
		}
	}
