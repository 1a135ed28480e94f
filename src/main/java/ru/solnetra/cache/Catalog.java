/*
 * Builds an in-memory model of an XML catalog with Commons Digester and indexes acronyms,
 * dictionaries, markets, blocks, tables and transactions by upper-cased name. While parsing,
 * ElementHandler creates each object from its element's tag name. A Field copies the attributes of
 * the acronym with the same tag, so acronyms must appear in the XML before the table structures
 * that use them. After parsing, the constructor sorts table fields by number, attaches every table
 * and transaction to each market or block it names as a parent, and adds a synthetic MARKETS
 * dictionary. The stream source is kept so openStream can read the raw document again.
 */
package ru.solnetra.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RegexMatcher;
import org.apache.commons.digester.RegexRules;
import org.apache.commons.digester.Rule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamSource;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.solnetra.format.Formats;

public class Catalog {

	private static Logger log = LoggerFactory.getLogger(Catalog.class);

	/**
	 * Field layout of one table or transaction: Digester fills fields through addField, and build
	 * then derives the lookup indexes.
	 */
	public static class Struct implements Serializable {
		private List<Field> fields = new ArrayList<Field>();
		private Field[] fieldsByNum;
		private Map<String, Field> fieldsByAcronym;
		private Map<String, Field> fieldsByBase;
		private boolean hasUnsent = false;
		private boolean hasVarblock = false;

		public void addField(Field field) {
			fields.add(field);
		}

		public Field getFieldByNum(int num) {
			return num >= fieldsByNum.length ? null : fieldsByNum[num];
		}

		public Field getFieldByAcronym(String name) {
			return fieldsByAcronym.get(name);
		}
		
		/**
		 * Must run after all fields are added and before any lookup, because the indexes stay null
		 * until then. Table.setStruct calls it, and Digester invokes setStruct when the struct
		 * element ends, after its child fields have been added.
		 */
		public void build() {
			int maxNum = 0;
			for (Field f: fields)
				if (f.getNum() > maxNum)
					maxNum = f.getNum();
			// The array is sized by the highest number, not by the count. Fields numbered 1 and 3
			// give length 4, with slots 0 and 2 left null.
			fieldsByNum = new Field[maxNum+1];
			fieldsByAcronym = new HashMap<String, Field>();
			fieldsByBase = new HashMap<String, Field>();
			for (Field f: fields) {
				fieldsByNum[f.getNum()] = f;
				// Base keys are lower-cased, and a later field with the same base replaces an
				// earlier one.
				if (null != f.getBase()) fieldsByBase.put(f.getBase().toLowerCase(), f);
				// Only the first field stored under a name is kept.
				if (null == fieldsByAcronym.get(f.getName()))
					fieldsByAcronym.put(f.getName().toUpperCase(),f );
				if (f.getSent() == 0) hasUnsent=true;
				if (f.getVarblock() == 1) hasVarblock=true;
			}
		}
		
		/**
		 * Returns the highest field number. For fields 1 and 3 this is 3, not 2.
		 */
		public int getMaxNum() {
			return fieldsByNum.length - 1;
		}
	}

	public static class TableMap implements Serializable {
		private String name;
		private String scriptProcedure;

		public void setName(String name) {
			this.name = name;
		}

		public void setScriptprocedure(String scriptProcedure) {
			this.scriptProcedure = scriptProcedure;
		}
		
	}

	

	/**
	 * Describes a table or a transaction. Parents hold the names of the markets or blocks it
	 * belongs to, and the catalog constructor resolves them after parsing.
	 */
	public static class Table implements Serializable {
		private String name;
		private Map<String, String> descriptions = new HashMap<String, String>();
		private int type = 0;
		private int addressed = 0;
		private int lowercase = 0;
		private Struct struct;
		private TableMap tblmap;
		private int languageDependent = 0;
		private int sent = 1;
		private List<String> parents = new ArrayList<String>();

		public Table(String name) {
			this.name = name;
		}
		
		/**
		 * Called reflectively by ElementHandler, which requires a (String, Catalog) constructor on
		 * every class it creates.
		 */
		public Table(String name, Catalog catalog) {
			this(name);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setDescription(String description) {
			descriptions.put("ru", description);
		}

		public void setName_en(String description) {
			descriptions.put("en", description);
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setAddressed(boolean addressed) {
			this.addressed = addressed ? 1 : 0;
		}

		public boolean isAddressed() {
			return (addressed != 0);
		}
		public void setLowercase(int lowercase) {
			this.lowercase = lowercase;
		}

		public void setTblmap(TableMap tableMap) {
			this.tblmap = tableMap;
		}

		protected Struct getStruct() {
			return struct;
		}

		/**
		 * Builds the struct's indexes immediately, so a struct must already be complete when it is
		 * passed in.
		 */
		public void setStruct(Struct struct) {
			this.struct = struct;
			struct.build();
		}

		public void setLanguage_dependent(int languageDependent) {
			this.languageDependent = languageDependent;
		}

		public void setSent(int sent) {
			this.sent = sent;
		}

		public void addParent(Parent parent) {
			parents.add(parent.getName());
		}

		public List<String> getParents() {
			return parents;
		}
		
		public String toString() {
			return name;
		}

		public Field getFieldByAcronym(String name) { // throws RuntimeException
			return getFieldByAcronym(name, true);
		}

		/**
		 * With throwable false, a missing field gives null and a var-block field is returned as
		 * is. With true, both cases raise RuntimeException.
		 */
		public Field getFieldByAcronym(String name, boolean throwable) { // throws RuntimeException
			Field f = struct.getFieldByAcronym(name);
			if (f == null && throwable) throw new RuntimeException("Invalid getFieldByAcronym "+name+", for table "+this.name);
			if (f != null && f.isVarblock() && throwable) throw new RuntimeException("Invalid var block getFieldByAcronym "+name+", for table "+this.name);
			return f;
		}
		
		public Field getFieldByNum(int num) { // throws RuntimeException
			return getFieldByNum(num, true);
		}

		public Field getFieldByNum(int num, boolean throwable) { // throws RuntimeException
			// Negative numbers are rejected before the lookup, because Struct.getFieldByNum only
			// guards the upper bound and would otherwise fail on the array index.
			if (num < 0) throw new RuntimeException("Invalid getFieldByNum "+num+", for table "+name);
			Field f = struct.getFieldByNum(num);
			if (f == null && throwable) throw new RuntimeException("Invalid getFieldByNum "+num+", for table "+name);
			if (f != null && f.isVarblock() && throwable) throw new RuntimeException("Invalid var block getFieldByNum "+num+", for table "+name);
			return f;
		}
		
		/**
		 * Same as Struct.getMaxNum: the highest field number, so gaps in numbering are counted.
		 */
		public int getFieldCount() {
			return struct.getMaxNum();
		}
		
	}

	
	
	public static class Field extends Acronym implements Serializable {
		private int num;
		private String base;
		private String defaultValue;
		/**
		 * Starts from the acronym with the same name and then lets the struct element's own
		 * attributes override it. Those attributes are applied by the set-properties rule, which
		 * runs after this object is pushed. If no acronym of that name exists, getAcronym returns
		 * null and copyTo throws NullPointerException.
		 */
		public Field(String name, Catalog catalog) {
			super(name, catalog);
			catalog.getAcronym(name).copyTo(this);
		}

		public int getNum() { return num; }
		public void setNum(int num) { this.num=num; }
		public String getBase() { return base; }
		public void setBase(String base) { this.base=base; }
		public void setDefault(String defaultValue) { this.defaultValue=defaultValue; }
		
		public String toString() {
			return name+":"+num+":"+base;
		}
	}	

	/**
	 * Groups tables by type and transactions by name for one market. Block reuses the same
	 * behaviour.
	 */
	public static class Market {
		private String name;
		private String marketsGroup;
		protected int sent = 1;
		protected Map<String, String> descriptions = new HashMap<String, String>();
		private Map<Integer, Table> tablesByNum = new HashMap<Integer, Table>();
		private Map<String, Table> transactionsByName = new HashMap<String, Table>();

		public Market(String name, Catalog catalog) {
			super();
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setSent(int sent) {
			this.sent = sent;
		}

		public Map<String, String> getDescriptions() {
			return descriptions;
		}
		
		public void setDescription(String description) {
			descriptions.put("ru", description);
		}
		
		public void setMarkets_group(String marketsGroup) {
			this.marketsGroup = marketsGroup;
		}

		public void setName_en(String description) {
			descriptions.put("en", description);
		}

		/**
		 * The table must list this market as a parent. A second table with the same type replaces
		 * the first in tablesByNum.
		 */
		protected void addTable(Table table) {
			if (!table.getParents().contains(name)) throw new RuntimeException("Can`t add table "+table.getName()+" to market "+name);
			tablesByNum.put(table.getType(), table);
		}
		protected void addTransaction(Table table) {
			if (!table.getParents().contains(name)) throw new RuntimeException("Can`t add transaction "+table.getName()+" to market "+name);
			transactionsByName.put(table.getName(), table);
		}
	}

	public static class Block extends Market {

		public Block(String name, Catalog catalog) {
			super(name, catalog);
		}
		
	}

	

	public static class DictionaryEntry {
		private String id;
		private Map<String, String> names = new HashMap<String, String>();
		
		public DictionaryEntry() {
		}
		
		public void setId(String id) {
			// Trims surrounding spaces; a null id would throw NullPointerException.
			this.id = id.trim();
		}
		
		public void setName(String name) {
			names.put("ru", name.trim());
		}
		
		public void setName_en(String name) {
			names.put("en", name.trim());
		}
		
		/**
		 * Stores the given map itself, so later changes to that map show up here.
		 */
		public void setNames(Map<String, String> names) {
			this.names = names;
		}
	}

	public static class Dictionary {
		private String name;
		private String source;
		private String key;
		private String value;
		private int type = 1;
		private String tblmapLinked = "0";
		private List<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();

		public Dictionary(String name, Catalog catalog) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setTblmap_linked(String tblmapLinked) {
			this.tblmapLinked = tblmapLinked;
		}
		
		public void addEntry(DictionaryEntry dictionaryEntry) {
			entries.add(dictionaryEntry);
		}

		public String toString() {
			return name;
		}

	}

	/**
	 * Shared field attributes defined once under catalog/acronyms and copied into each Field of
	 * the same name.
	 */
	public static class Acronym implements Serializable {
		protected String name;
		protected Map<String, String> descriptions = new HashMap<String, String>();
		protected int viewtype = 0;
		protected int calctype = 0;
		protected int type;
		protected int length;
		protected int visible = 0;
		protected String linked;
		protected int nullable = 1;
		protected int sent = 1;
		protected int cache = 0;
		protected int varblock = 0;
		
		/**
		 * Copies descriptions into the target's own map instead of sharing the source map, so
		 * later edits to one do not change the other.
		 */
		protected void copyTo(Acronym a) {
			a.name = this.name;
			a.descriptions.clear();
			a.descriptions.putAll(this.descriptions);
			a.viewtype = this.viewtype;
			a.calctype = this.calctype;
			a.type = this.type;
			a.length = this.length;
			a.visible = this.visible;
			a.linked = this.linked;
			a.nullable = this.nullable;
			a.sent = this.sent;
			a.cache = this.cache;
			a.varblock = this.varblock;
		}
		
		public Acronym(String name) {
			this.name = name;
		}
		
		public Acronym(String name, Catalog catalog) {
			this(name);
		}

		
		public String getName() {
			return name;
		}

		public void setDescription(String description) {
			descriptions.put("ru", description);
		}

		public void setName_en(String description) {
			descriptions.put("en", description);
		}

		public void setViewtype(int viewtype) {
			this.viewtype = viewtype;
		}

		public void setCalctype(int calctype) {
			this.calctype = calctype;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public void setVisible(int visible) {
			this.visible = visible;
		}

		public void setLinked(String linked) {
			// An empty string is stored as null, and any other value is upper-cased to match the
			// catalog's upper-case keys.
			this.linked = linked==null || linked.length() == 0 ? null : linked.toUpperCase();
		}

		public void setNullable(int nullable) {
			this.nullable = nullable;
		}

		public int getSent() {
			return sent;
		}
		
		public void setSent(int sent) {
			this.sent = sent;
		}

		public void setCache(int cache) {
			this.cache = cache;
		}
		
		/**
		 * A field counts as cached when caching is switched on explicitly or when it links to
		 * something.
		 */
		public boolean isCached() {
			return cache == 1 || !Formats.isBlank(linked);
		}

		public int getVarblock() {
			return varblock;
		}
		
		public void setVarblock(int varblock) {
			this.varblock = varblock;
		}
		
		public boolean isVarblock() {
			return this.varblock == 1;
		}
		
	}

	public Catalog() {
	}
	
	/**
	 * The source is stored only after a successful parse, and openStream reads it again later.
	 */
	public Catalog(InputStreamSource source) throws IOException, SAXException {
		this(source.getInputStream());
		this.source = source;
	}

	private InputStreamSource source;
	private Map<String, Table> tables = new HashMap<String, Table>();
	private Map<Integer, List<Table>> tablesByType = new HashMap<Integer, List<Table>>();
	private Map<String, Table> transactions = new HashMap<String, Table>();
	private Map<String, Market> markets = new LinkedHashMap<String, Market>();
	private Map<String, Block> blocks = new LinkedHashMap<String, Block>();
	private Map<String, Dictionary> dictionaries = new HashMap<String, Dictionary>();
	private Map<String, Acronym> acronyms = new HashMap<String, Acronym>();
	private DataSource dataSource;
	
	private String version;
	private String name;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Lookup is case-insensitive because keys are stored upper-cased. With throwable false, an
	 * unknown name gives null instead of an exception.
	 */
	public Table getTable(String name, boolean throwable) {
		Table table = tables.get(name.toUpperCase());
		if (table == null && throwable) {
			throw new RuntimeException("table not found in catalog: "+name);
		}
		return table;
	}

	/**
	 * Also appends the table to the list for its type, so several tables can share one type value.
	 */
	public void addTable(Table table) {
		tables.put(table.getName().toUpperCase(), table);
		List<Table> list = tablesByType.get(table.getType());
		if (list == null) {
			list = new ArrayList<Table>();
			tablesByType.put(table.getType(), list);
		}
		list.add(table);
	}

	public Table getTransaction(String name, boolean throwable) {
		Table table = transactions.get(name.toUpperCase());
		if (table == null && throwable) {
			throw new RuntimeException("transaction not found in catalog: "+name);
		}
		return table;
	}

	public void addTransaction(Table table) {
		transactions.put(table.getName().toUpperCase(), table);
	}

	public Market getMarket(String name) {
		return markets.get(name.toUpperCase());
	}

	public void addMarket(Market market) {
		markets.put(market.getName().toUpperCase(), market);
	}

	public Block getBlock(String name) {
		return blocks.get(name.toUpperCase());
	}

	public void addBlock(Block block) {
		blocks.put(block.getName().toUpperCase(), block);
	}
	
	public void addDictionary(Dictionary dictionary) {
		dictionaries.put(dictionary.getName().toUpperCase(), dictionary);
	}
	
	public Acronym getAcronym(String name) {
		return acronyms.get(name.toUpperCase());
	}
	
	public void addAcronym(Acronym acronym) {
		acronyms.put(acronym.getName().toUpperCase(), acronym);
	}

	/**
	 * Rules are matched by full regular-expression paths, where [^/]+ stands for any single
	 * element name. For each kind of element, a creation rule pushes a new object, set-properties
	 * rules map attributes to setters, and set-next hands the finished object to its parent. Rules
	 * on the same path run in the order they are added.
	 */
	protected Catalog(InputStream source) throws IOException, SAXException {
		Digester saxParser = new Digester();
		RegexPathMatcher matcher = new RegexPathMatcher();
		saxParser.setRules(new RegexRules(matcher));
		// The root's ver attribute fills version through setVersion on this catalog.
		saxParser.addSetProperties("catalog", "ver", "version");

		saxParser.addRule("catalog/acronyms/[^/]+", new ElementHandler(Acronym.class, this));
		// The name attribute goes to description and fieldtype goes to type. The acronym's own
		// name always comes from its tag.
		saxParser.addSetProperties("catalog/acronyms/[^/]+", new String[]{"name", "fieldtype"}, new String[]{"description", "type"});
		saxParser.addSetNext("catalog/acronyms/[^/]+", "addAcronym");
		
		saxParser.addRule("catalog/dictionaries/[^/]+", new ElementHandler(Dictionary.class, this));
		saxParser.addSetProperties("catalog/dictionaries/[^/]+");
		saxParser.addSetNext("catalog/dictionaries/[^/]+", "addDictionary");
		
		saxParser.addObjectCreate("catalog/dictionaries/[^/]+/entry", DictionaryEntry.class);
		saxParser.addSetProperties("catalog/dictionaries/[^/]+/entry");
		saxParser.addSetNext("catalog/dictionaries/[^/]+/entry", "addEntry");

		saxParser.addRule("catalog/markets/[^/]+", new ElementHandler(Market.class, this));
		// The name attribute is stored as the description, and the next line maps group to
		// markets_group.
		saxParser.addSetProperties("catalog/markets/[^/]+", "name", "description");
		saxParser.addSetProperties("catalog/markets/[^/]+", "group", "markets_group");
		saxParser.addSetNext("catalog/markets/[^/]+", "addMarket");

		saxParser.addRule("catalog/blocks/[^/]+", new ElementHandler(Block.class, this));
		saxParser.addSetProperties("catalog/blocks/[^/]+", "name", "description");
		saxParser.addSetNext("catalog/blocks/[^/]+", "addBlock");

		saxParser.addRule("catalog/tables/[^/]+", new ElementHandler(Table.class, this));
		saxParser.addSetProperties("catalog/tables/[^/]+", "name", "description");
		saxParser.addSetNext("catalog/tables/[^/]+", "addTable");

		saxParser.addRule("catalog/tables/[^/]+/parents/[^/]+", new ElementHandler(Parent.class, this));
		saxParser.addSetNext("catalog/tables/[^/]+/parents/[^/]+", "addParent");

		saxParser.addObjectCreate("catalog/tables/[^/]+/tblmap", TableMap.class);
		saxParser.addSetProperties("catalog/tables/[^/]+/tblmap");
		saxParser.addSetNext("catalog/tables/[^/]+/tblmap", "setTblmap");

		saxParser.addObjectCreate("catalog/tables/[^/]+/struct", Struct.class);
		saxParser.addSetNext("catalog/tables/[^/]+/struct", "setStruct");

		saxParser.addRule("catalog/tables/[^/]+/struct/[^/]+", new ElementHandler(Field.class, this));
		saxParser.addSetProperties("catalog/tables/[^/]+/struct/[^/]+", new String[]{"name", "fieldtype"}, new String[]{"description", "type"});
		saxParser.addSetNext("catalog/tables/[^/]+/struct/[^/]+", "addField");

		saxParser.addRule("catalog/transactions/[^/]+", new ElementHandler(Table.class, this));
		saxParser.addSetProperties("catalog/transactions/[^/]+", "name", "description");
		saxParser.addSetNext("catalog/transactions/[^/]+", "addTransaction");

		saxParser.addRule("catalog/transactions/[^/]+/parents/[^/]+", new ElementHandler(Parent.class, this));
		saxParser.addSetNext("catalog/transactions/[^/]+/parents/[^/]+", "addParent");

		saxParser.addObjectCreate("catalog/transactions/[^/]+/tblmap", TableMap.class);
		saxParser.addSetProperties("catalog/transactions/[^/]+/tblmap");
		saxParser.addSetNext("catalog/transactions/[^/]+/tblmap", "setTblmap");

		saxParser.addObjectCreate("catalog/transactions/[^/]+/struct", Struct.class);
		saxParser.addSetNext("catalog/transactions/[^/]+/struct", "setStruct");

		saxParser.addRule("catalog/transactions/[^/]+/struct/[^/]+", new ElementHandler(Field.class, this));
		saxParser.addSetProperties("catalog/transactions/[^/]+/struct/[^/]+", new String[]{"name", "fieldtype"}, new String[]{"description", "type"});
		saxParser.addSetNext("catalog/transactions/[^/]+/struct/[^/]+", "addField");
		
		// Pushing the catalog first makes it the parent object, so set-next on top-level elements
		// calls this catalog's add methods.
		saxParser.push(this);
        saxParser.parse(source);
        
        // Puts struct fields in ascending number order, whatever order they had in the file. Only
        // tables are sorted here; transactions are not.
        for (Table table: tables.values())
            Collections.sort( table.getStruct().fields, new Comparator<Field>(){
            	public int compareFields(Field f1, Field f2){
                	return f1.getNum() - f2.getNum();
                }

				@Override
				public int compare(Field f1, Field f2) {
					return compareFields(f1, f2);
				}
            });
		
		// Each parent name is looked up first as a market and then as a block. A name that matches
		// neither stops construction with RuntimeException.
		for (Table table: tables.values()) {
			for (String market: table.getParents()) {
				Market m = getMarket(market);
				if (m != null) {
					m.addTable(table);
					continue;
				}
				Block b = getBlock(market);
				if (b != null) {
					b.addTable(table);
					continue;
				}
				throw new RuntimeException("Unknown market/block "+market+" for table "+table.getName());
			}
		}

		for (Table table: transactions.values()) {
			for (String market: table.getParents()) {
				Market m = getMarket(market);
				if (m != null) {
					m.addTransaction(table);
					continue;
				}
				Block b = getBlock(market);
				if (b != null) {
					b.addTransaction(table);
					continue;
				}
				throw new RuntimeException("Unknown market/block "+market+" for table "+table.getName());
			}
		}

		// Lists every market in file order, because markets is a LinkedHashMap. Each entry's id is
		// the upper-cased market key, and its names map is the market's own descriptions map.
		Dictionary marketDictionary = new Dictionary("MARKETS", this);
		marketDictionary.setType(2);
		marketDictionary.setTblmap_linked("6");
		for (Map.Entry<String, Market> entry: this.markets.entrySet()) {
			DictionaryEntry marketEntry = new DictionaryEntry();
			marketEntry.setId(entry.getKey());
			marketEntry.setNames(entry.getValue().getDescriptions());
			marketDictionary.addEntry(marketEntry);
		}
		addDictionary(marketDictionary);
		log.info("catalog version {}", getVersion());
	}

	/**
	 * Matches a Digester path against a whole regular expression and caches each compiled Pattern
	 * by its expression text.
	 */
	private static class RegexPathMatcher extends RegexMatcher {
	    private Map<String, Pattern> patterns = new HashMap<String, Pattern>();
		@Override
		public boolean match(String path, String expr) {
			Pattern pattern = patterns.get(expr);
			if (pattern == null) {
				pattern = Pattern.compile(expr);
				patterns.put(expr, pattern);
			}
			return pattern.matcher(path).matches();
		}
	}

	/**
	 * Creates the object for a matched element by calling its (String, Catalog) constructor with
	 * the upper-cased tag name. The object stays on the Digester stack until the element ends.
	 */
	private class ElementHandler extends Rule {
	    private String className;
		private Catalog catalog;
	    public ElementHandler(Class clazz, Catalog catalog) {
	        className = clazz.getName();
			this.catalog = catalog;
	    }

	    @Override
	    public void begin(String path, String name, Attributes attributes) throws Exception {
	        Class clazz = digester.getClassLoader().loadClass(className);
	        Constructor constructor = clazz.getDeclaredConstructor(String.class, Catalog.class);
	        Object object = constructor.newInstance(name.toUpperCase(), catalog);
	        digester.push(object);
	    }

	    @Override
	    public void end(String path, String name) throws Exception {
	        digester.pop();
	    }
	}

	/**
	 * Created for each element under parents, with the parent's upper-cased tag name.
	 * Table.addParent keeps only that name.
	 */
	public static class Parent {
		private String name;
		public Parent(String name, Catalog catalog) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Opens a fresh stream from the stored source. This works only for catalogs built through the
	 * InputStreamSource constructor; otherwise source is null.
	 */
	public InputStream openStream() throws IOException {
		return source.getInputStream();
	}
}
