// Stand-in for the service runtime, which cannot be had here: the example application's handlers of its actions and functions, computed from the data through the service.
package example;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.services.ErrorStatuses;
import com.sap.cds.services.EventContext;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.cds.ApplicationService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

/** Each handler puts its return value as "result" and completes the event. */
public class ExampleHandlers {

	private static final String BOOKS = "CatalogService.Books";
	private static final String AUTHORS = "CatalogService.Authors";
	private static final String ORDERS = "CatalogService.Orders";
	private static final String ORDER_ITEMS = "CatalogService.OrderItems";

	private final CdsRuntime runtime;

	private ExampleHandlers(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	public static void register(CdsRuntime runtime) {
		ApplicationService catalog = runtime.getServiceCatalog().getService(ApplicationService.class, "CatalogService");
		if (catalog == null) {
			return;
		}
		ExampleHandlers h = new ExampleHandlers(runtime);
		catalog.on("submitOrder", null, c -> complete(c, h.submitOrder(c)));
		catalog.on("restock", null, c -> complete(c, h.restock(c)));
		catalog.on("resetStock", null, c -> complete(c, h.resetStock(c)));
		catalog.on("countBooks", null, c -> complete(c, h.countBooks(c)));
		catalog.on("booksByAuthor", null, c -> complete(c, h.booksByAuthor(c)));
		catalog.on("addStock", BOOKS, c -> complete(c, h.addStock(c)));
		catalog.on("measure", BOOKS, c -> complete(c, h.measure(c)));
		catalog.on("priceWithTax", BOOKS, c -> complete(c, h.priceWithTax(c)));
		catalog.on("topBooks", AUTHORS, c -> complete(c, h.topBooks(c)));
	}

	private static void complete(EventContext context, Object result) {
		context.put("result", result);
		context.setCompleted();
	}

	/** Orders a quantity of a book: fails with 400 when the stock is too small, else lowers the stock and creates the order. */
	private Object submitOrder(EventContext c) {
		int bookId = integer(c.get("book"), "book");
		int quantity = integer(c.get("quantity"), "quantity");
		if (quantity <= 0) {
			throw new ServiceException(ErrorStatuses.BAD_REQUEST, "The quantity must be positive, not {}", quantity).messageTarget("quantity");
		}
		ApplicationService service = service(c);
		Row book = service.run(Select.from(BOOKS).where(CQL.get("ID").eq(bookId))).first()
				.orElseThrow(() -> new ServiceException(ErrorStatuses.NOT_FOUND, "Book {} does not exist", bookId).messageTarget("book"));
		int stock = integer(book.get("stock"), "stock");
		if (quantity > stock) {
			throw new ServiceException(ErrorStatuses.BAD_REQUEST, "Only {} copies of '{}' are in stock, {} were ordered",
					stock, book.get("title"), quantity).messageTarget("quantity");
		}
		service.run(Update.entity(BOOKS).data(Map.of("stock", stock - quantity)).where(CQL.get("ID").eq(bookId)));

		int orderId = maxId(service, ORDERS) + 1;
		Map<String, Object> item = new HashMap<>();
		item.put("ID", maxId(service, ORDER_ITEMS) + 1);
		item.put("book_ID", bookId);
		item.put("quantity", quantity);
		Map<String, Object> order = new HashMap<>();
		order.put("ID", orderId);
		order.put("buyer", "anonymous");
		order.put("items", new ArrayList<>(List.of(item)));
		service.run(Insert.into(ORDERS).entry(order));
		return service.run(Select.from(ORDERS).where(CQL.get("ID").eq(orderId))).single();
	}

	/** Adds the amount to the stock of every book; returns all books. */
	private Object restock(EventContext c) {
		int amount = integer(c.get("amount"), "amount");
		ApplicationService service = service(c);
		for (Row book : service.run(Select.from(BOOKS)).list()) {
			int stock = book.get("stock") == null ? 0 : integer(book.get("stock"), "stock");
			service.run(Update.entity(BOOKS).data(Map.of("stock", stock + amount)).where(CQL.get("ID").eq(book.get("ID"))));
		}
		return service.run(Select.from(BOOKS)).list();
	}

	/** Sets the stock of every book to 0. */
	private Object resetStock(EventContext c) {
		ApplicationService service = service(c);
		for (Row book : service.run(Select.from(BOOKS)).list()) {
			service.run(Update.entity(BOOKS).data(Map.of("stock", 0)).where(CQL.get("ID").eq(book.get("ID"))));
		}
		return null;
	}

	/** The number of books with at least minStock copies in stock. */
	private Object countBooks(EventContext c) {
		int minStock = c.get("minStock") == null ? 0 : integer(c.get("minStock"), "minStock");
		return (int) service(c).run(Select.from(BOOKS).where(CQL.get("stock").ge(minStock))).rowCount();
	}

	private Object booksByAuthor(EventContext c) {
		int author = integer(c.get("author"), "author");
		return service(c).run(Select.from(BOOKS).where(CQL.get("author_ID").eq(author))).list();
	}

	/** Adds the amount to the bound book's stock, tells so in an info message, and returns the new stock. */
	private Object addStock(EventContext c) {
		int amount = integer(c.get("amount"), "amount");
		ApplicationService service = service(c);
		Row book = boundRow(c);
		int stock = (book.get("stock") == null ? 0 : integer(book.get("stock"), "stock")) + amount;
		service.run(Update.entity(BOOKS).data(Map.of("stock", stock)).where(CQL.get("ID").eq(book.get("ID"))));
		RequestContext.getCurrent(runtime).getMessages()
				.info("Added {} to the stock of '{}', which is now {}", amount, book.get("title"), stock).target("in/stock");
		return stock;
	}

	/** The bound book's dimensions. */
	private Object measure(EventContext c) {
		Object dimensions = boundRow(c).get("dimensions");
		return dimensions == null ? new HashMap<String, Object>() : dimensions;
	}

	/** The bound book's price with the rate added, e.g. rate 0.19 gives price * 1.19, to two decimals. */
	private Object priceWithTax(EventContext c) {
		Object price = boundRow(c).get("price");
		if (price == null) {
			return null;
		}
		BigDecimal rate = c.get("rate") == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(c.get("rate")));
		return new BigDecimal(String.valueOf(price)).multiply(BigDecimal.ONE.add(rate)).setScale(2, RoundingMode.HALF_UP);
	}

	/** The bound author's books with the most copies in stock, at most count of them. */
	private Object topBooks(EventContext c) {
		int count = c.get("count") == null ? 3 : integer(c.get("count"), "count");
		Row author = boundRow(c);
		return service(c).run(Select.from(BOOKS).where(CQL.get("author_ID").eq(author.get("ID")))
				.orderBy(List.of(CQL.sort(CQL.get("stock"), CqnSortSpecification.Order.DESC)))
				.limit(Math.max(count, 0))).list();
	}

	private static ApplicationService service(EventContext c) {
		return (ApplicationService) c.getService();
	}

	/** The entity the operation is bound to, read with the path the request addressed it by. */
	private static Row boundRow(EventContext c) {
		Result result = service(c).run((CqnSelect) c.get("cqn"));
		return result.first().orElseThrow(() -> new ServiceException(ErrorStatuses.NOT_FOUND, "The bound entity of '{}' does not exist", c.getEvent()));
	}

	private static int maxId(ApplicationService service, String entity) {
		return service.run(Select.from(entity)).stream().map(r -> r.get("ID")).filter(id -> id != null)
				.mapToInt(id -> integer(id, "ID")).max().orElse(0);
	}

	private static int integer(Object value, String name) {
		if (value instanceof Number n) {
			return n.intValue();
		}
		try {
			return new BigDecimal(String.valueOf(value)).intValueExact();
		} catch (ArithmeticException | NumberFormatException e) {
			throw new ServiceException(ErrorStatuses.BAD_REQUEST, "'{}' must be an integer, not '{}'", name, value).messageTarget(name);
		}
	}

}
