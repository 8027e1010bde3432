/*
 * Renders and drives menu-like screens on a GameScreen canvas, choosing the kind of screen by the
 * integer mode: numbered item lists (0–2), a label/value list (3), a scrollable table (4), a
 * static text page (5), an auto-scrolling text page (6), a score card with totals (7) and a 1–10
 * slider (8). Each constructor computes the layout once: header height, visible rows, column
 * widths and offsets. paint dispatches on mode under lock, and onKey changes selected,
 * scrollOffset, columnOffset or pixelOffset and forwards activation to handleCommand.
 * handleCommand identifies the screen by comparing it with the cached entries that screenFor
 * builds lazily from titleKeys and itemKeys, then switches screens or updates game state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen extends GameScreen {

    /**
     * Golf.strings indices for the header's variant label, picked by iconVariant; they are also
     * the item keys of screen 9, so a selection there lines up with this array.
     */
    static int[] optionIndices = {52, 53, 54};
	/**
	 * Header title font; body rows use bodyFont instead.
	 */
	Font font = plainFont;
    /**
     * Vertical step per header text line: the header font height plus 2 px. setHeader sets it.
     */
    int fontLineHeight;
	Image icon;
	/**
	 * A header icon identical to this image reserves a fixed 20 px of height and no width from the
	 * title area.
	 */
	static Image defaultIcon;
	/**
	 * Indexed by course index in setHeader and in the score-card constructor.
	 */
	static Image[] icons = new Image[4];
	/**
	 * Course index given to setHeader, or -1. When it is 0 or more, the header adds two extra
	 * lines for iconValue and the variant label.
	 */
	int iconIndex;
	int iconValue;
	int iconVariant;
	String[] textLines;
	/**
	 * Row index in list modes; the filled-segment count (1–10) in mode 8.
	 */
	int selected;
	/**
	 * Per-row background colours, filled behind rows in modes 3 and 4 and taken from cellColors[0]
	 * in mode 7.
	 */
	int[] rowColors;
	int mode;
	/**
	 * Rows drawn at once, capped at items.length by every constructor.
	 */
	int visibleRows;
	int scrollOffset;
	/**
	 * Index in table of the first visible data column. Column 0 holds the row labels, so scrolling
	 * never goes below 1.
	 */
	int columnOffset;
	/**
	 * Row labels. In the table modes this is table[0].
	 */
	String[] items;
	/**
	 * Row drawn in yellow in modes 3, 4 and 7; nothing here assigns it, so it starts at 0.
	 */
	int highlighted;
	int marginX;
	/**
	 * In mode 4, the x where the label column ends. In mode 7, the x where the first middle data
	 * column starts.
	 */
	int tableX;
	/**
	 * When true, paintGrid starts its lower fill 10 px further down so the down arrow stays
	 * visible.
	 */
	boolean overflowsRows;
	/**
	 * Enables the red sidebar box holding each row's number or "*".
	 */
	boolean showIndex;

	/**
	 * Row numbers drawn in their own left column in mode 4. They exist only when startNum is
	 * greater than 0.
	 */
	String[] rowNumbers;
	String[] columnHeaders;
	/**
	 * Column-major: table[column][row], with column 0 as the labels.
	 */
	String[][] table;
	int columnWidth;
	/**
	 * Width of the rowNumbers column; stays 0 when there are no row numbers.
	 */
	int numberWidth;


	/**
	 * Sub-row pixel scroll in mode 6. clearRunning keeps it in [0, rowHeight) by carrying whole
	 * rows into scrollOffset.
	 */
	int pixelOffset;
	/**
	 * Pixels moved per animation tick: 1 at rest, and +4 or -4 while DOWN or UP is pressed.
	 */
	int scrollStep;
	/**
	 * Ticks to wait before mode 6 scrolling starts or resumes.
	 */
	int scrollDelay;

	int visibleColumns;
	boolean overflowsColumns;
	/**
	 * Width of each middle data column in mode 7.
	 */
	int cellWidth;
	/**
	 * Width of the fixed totals column on the right of the score card.
	 */
	int totalWidth;

	/**
	 * Mode 7 header block: three rows per column, laid out column-major like table.
	 */
	String[][] totalsTable;
	/**
	 * Per-cell background colours in mode 7, indexed [column][row] like table.
	 */
	int[][] cellColors;
	/**
	 * Header width left for title text after the icon's width and margin are taken out.
	 */
	int textAreaWidth;

	/**
	 * Per-screen index into Golf.strings for the title; -1 means screenFor builds that screen
	 * without a title.
	 */
	static int[] titleKeys = {86, 90, -1, -1, 108, 99, 102, 121, 121, 125, 115, 115, 92, -1, 84, -1, -1, -1, 129};

	/**
	 * Per-screen lists of Golf.strings indices for menu items. A null slot means no items, except
	 * screen 4, which uses terrain names.
	 */
	static int[][] itemKeys;

	static {
		// Slots 2, 3, 4, 13 and 16 are left null here.
		int[][] items = new int[19][];
        items[0] = new int[]{68, 69, 70, 71, 72, 73, 74, 75};
        items[1] = new int[]{88, 89};
        items[5] = new int[]{100, 101};
        items[6] = new int[]{103, 104};
        items[7] = new int[]{122, 123, 118, 115, 116};
        items[8] = new int[]{122, 115, 116};
        items[9] = MenuScreen.optionIndices;
        items[10] = new int[]{99, 102, 127};
        items[11] = new int[]{99, 102, 127, 128, 129, 23};
        items[12] = new int[]{93, 94, 95};
        items[14] = new int[]{85, 86, 87};
        items[15] = new int[]{117, 118, 119, 120};
        items[17] = new int[]{111, 112, 113, 114, 115, 50, 92, 129, 116};
        items[18] = new int[]{128, 129};
		itemKeys = items;
	}

	/**
	 * Cache filled lazily by screenFor and indexed by screen number; handleCommand compares
	 * against these instances to know which screen fired.
	 */
	static MenuScreen[] screens = new MenuScreen[19];

    /**
     * Width of the sidebar number box: one digit plus 2 px.
     */
    static final int digitWidth = bodyFont.stringWidth("0") + 2;

    static final int starWidth = bodyFont.stringWidth("*") + 2;

	/**
	 * Sidebar width for numbered menus: a digit box plus a 10 px gap.
	 */
	static final int menuX = digitWidth + 10;

	/**
	 * Body row height: the font height plus 1 px above and 1 px below.
	 */
	static final int rowHeight = bodyFont.getHeight() + 1 + 1;
	/**
	 * The column-scroll hint appears at most twice per run for tables; scoreHintCount does the
	 * same for score cards.
	 */
	static int tableHintCount;
	static int scoreHintCount;

	/**
	 * Text shown as a mode 5 page by showRules.
	 */
	static String rulesText = "游戏描述:\n" +
            "小小手机百分百体验时尚高尔夫!\n" +
            "游戏规则:\n" +
            "采用国际最流行的高球规则、专业术语,为您打造最逼真的专业球场,包括:平地球道,沙地陷阱,水障碍和坡度草场.这是个非常容易上手的游戏,您可以随意调整您的球杆类型、瞄准位置、回旋球,体验打高尔夫的乐趣,这并不仅仅是个游戏,而是一项体育竞技!\n" +
            "由比杆赛来决定最后赢家.如果是平局,球洞得分高者得胜.如果球洞得分也相同,好球分(GSP)高者得胜.如果好球分也相同,最远开球高者得胜.\n" +
            "<得分>高尔夫规则.比杆赛是在球场所使用的击球杆数.比赛目标是用最少的击球杆数完成所有的18个洞.如果球出边界或者进水障碍区将会罚一杆.一个洞最多击10杆.\n" +
            "<球洞得分>\n" +
            "标准杆: 50分\n" +
            "小鸟球: 100分\n" +
            "老鹰球: 250分\n" +
            "双老鹰: 1500分\n" +
            "三老鹰: 2500分\n" +
            "一球进洞: 1000分\n" +
            "发球: 你的发球必须落在球道或球洞区才有效,每10码1分.\n" +
            "推杆: 推杆距离,每尺一分.\n" +
            "进洞区: 如果你在球洞区外击球,球进入球洞区并可以有机会打出小鸟球或更好的成绩就可以得到50分.\n" +
            "沙地球: 从沙地障碍中击球入洞并达到标准杆或者更好的成绩就可以得到75分.\n" +
            "好球分: 每100点好球得分为1分\n" +
            "<好球得分>\n" +
            "当你从80码外击球并使球到达离旗杆6英尺内可以得到好球得分.击球距离越远，球滚得离洞口越近就可以得到越多的分数.\n" +
            "<最远开球>\n" +
            "最远开球在一个洞结束后计分.将球杆抬到最高点来打最远开球.风向和场地可以增加额外距离.";


	/**
	 * Text-page constructor for modes 5 and 6. It wraps content to screenWidth - 2 and keeps full
	 * height when every line fits; otherwise it reserves 9 px above and below for the arrows.
	 * Example: 168 px below the header with rowHeight 14 gives 12 rows, or (168 - 18) / 14 = 10
	 * rows when there are more than 12 lines.
	 */
	MenuScreen(int mode, String title, String content) {
		super();
		setHeader(title, null, -1, 0);
		this.mode = mode;
		items = wrapText(content, screenWidth - 2, bodyFont);
		visibleRows = (panelHeight - headerHeight) / rowHeight;
		if (visibleRows >= items.length)
			visibleRows = (panelHeight - headerHeight) / rowHeight;
		else
			visibleRows = (panelHeight - headerHeight - 9 * 2) / rowHeight;
		if (visibleRows > items.length)
			visibleRows = items.length;
		setCommands(cancelCommand, null);
	}

	/**
	 * Numbered list constructor for modes 0–2. The sidebar is menuX wide and the item text starts
	 * 6 px after it. Mode 1 widens the sidebar to fit the "*" box and puts selectCommand in the
	 * first command slot.
	 */
	MenuScreen(int mode, String title, String[] items, Image iconImage, int courseIdx, int variant) {
		super();
		setHeader(title, iconImage, courseIdx, variant);
        System.out.println("MAIN_MENU,SIMPLE_MENU,ONE_PLAYER");
		this.mode = mode;
		this.items = items;
		sidebarWidth = menuX;
		showIndex = true;
		marginX = sidebarWidth + 6;



		if (this.mode == 1) {
			if (sidebarWidth < starWidth + 2)
				sidebarWidth = starWidth + 2;
            setCommands(selectCommand, okCommand);
		} else {
			System.out.println("BACK 4");
            setCommands(cancelCommand, okCommand);
		}
		// Lists always reserve two 9 px arrow strips, even when every item fits.
		visibleRows = (panelHeight - headerHeight - 9 * 2) / rowHeight;
		if (visibleRows > items.length)
			visibleRows = items.length;

	}

	/**
	 * Label/value constructor: table[0] gives the labels and table[1] the values. The value column
	 * gets its widest entry plus two thirds of any leftover width.
	 */
	MenuScreen(int mode, String title, String[][] table) {
		super();
		setHeader(title, null, -1, 0);
		System.out.println("STATS_SCREEN");
		this.mode = mode;
		items = table[0];
		sidebarWidth = 7;
		marginX = sidebarWidth + 6;


		visibleRows = (panelHeight - headerHeight - 9 * 2) / rowHeight;
		if (visibleRows > items.length)
			visibleRows = items.length;
		this.table = table;
		columnOffset = 1;

		int w = maxTextWidth(table[1], bodyFont) + 1 + 1;
		tableX = maxTextWidth(table[0], bodyFont) + marginX + 1;

		// numberWidth is still 0 here. Example: panelWidth 176, sidebar 7, tableX 80, w 30 gives
		// tw 59, so w becomes 30 + 39 = 69.
		int tw = panelWidth - sidebarWidth - numberWidth -
				tableX - w;
		if (tw > 0)
			w += (tw * 2) / 3;
		columnWidth = w;
		setCommands(cancelCommand, null);
	}

	/**
	 * Table constructor (mode 4). The first header row takes rowHeight + 3 px. columnWidth becomes
	 * the widest cell or header among the data columns, and rows may get a row-number column
	 * counted from startNum.
	 */
	MenuScreen(int mode, String title, String[][] table,
					  String[] columnHeaders, int[] rowColors, int startNum,
					  Image iconImage, int courseIdx, int variant) {
		super();
        System.out.println("TABLE");
        setHeader(title, iconImage, courseIdx, variant);

		this.mode = mode;
		items = table[0];
        int h = rowHeight + 3;
        // When every row fits, the full count is used; otherwise 9 px is reserved for the down
        // arrow.
        if ((panelHeight - headerHeight - h) / rowHeight >= items.length)
            visibleRows = items.length;
        else
            visibleRows = (panelHeight - headerHeight - h - 9) /
                    rowHeight;
		if (visibleRows > items.length)
			visibleRows = items.length;
		this.table = table;
		this.columnHeaders = columnHeaders;
		columnOffset = 1;

		this.rowColors = rowColors;

		marginX = 4;

		int w = 0;
		for (int i = 1; i < table.length; i++) {
			int ww = maxTextWidth(table[i], bodyFont) + 1 + 1;
			if (w < ww) w = ww;
		}
		if (columnHeaders != null)
			for (int i = 1; i < columnHeaders.length; i++) {
				int ww = bodyFont.stringWidth(columnHeaders[i]) + 1 + 1;
				if (w < ww) w = ww;
			}
		columnWidth = w;

		if (startNum > 0) {
			rowNumbers = new String[table[0].length];
			for (int i = 0; i < rowNumbers.length; i++)
				rowNumbers[i] = (startNum + i) + "";
			numberWidth = maxTextWidth(rowNumbers, bodyFont) + 1 + 1;
			marginX += numberWidth;
		}

		// The label column ends after its widest label, and is widened when needed so header 0
		// plus 16 px fits.
		tableX = maxTextWidth(table[0], bodyFont) + marginX + 1;
		if (columnHeaders != null) {
			int headerWidth = bodyFont.stringWidth(this.columnHeaders[0]) + 16 + marginX;
			if (tableX < headerWidth)
				tableX = headerWidth;
		}
		// Room left for data columns. If not even one column fits, the label area shrinks so that
		// exactly one column does.
		w = panelWidth - numberWidth - tableX;
		if (w < columnWidth) {
			w = columnWidth;
			tableX = panelWidth - numberWidth - w;
		}
		int visibleCols = w / columnWidth;
		int tableColumns = table.length - 1;
		// When all columns fit with space to spare, the space is spread evenly. Example: w 116
		// with 2 data columns gives columnWidth 58.
		if (visibleCols > tableColumns) {
			visibleCols = tableColumns;
			columnWidth = w / visibleCols;
		}
		// When columns overflow, 6 px is given up for the side arrows. Example: w 116, columnWidth
		// 30, 5 columns: first 3 fit, then w = 110 still gives 3.
		if (visibleCols < tableColumns) {
			// leave room for the column scroll arrows
			w = panelWidth - numberWidth - tableX - 4 - 2;
			if (w < columnWidth) {
				w = columnWidth;
				tableX = panelWidth - numberWidth - w - 4 - 2;
			}
			visibleCols = w / columnWidth;
		}
		overflowsColumns = (visibleCols != tableColumns);
		overflowsRows = (visibleRows != items.length);
		visibleColumns = visibleCols;

		// The hint appears only for overflowing tables, while Golf.soundIndex is below 3, and at
		// most twice.
		if (overflowsColumns && Golf.soundIndex < 3 && tableHintCount < 2) {
			tableHintCount++;
			setContent(Golf.strings[55], true, 0x0da706,
					true, false, false, false);
		}


		setCommands(cancelCommand, null);
	}

	/**
	 * Score-card constructor (mode 7). The layout is a label column of width w1, middle data
	 * columns of width cellWidth, and a fixed totals column of width w3 taken from the last
	 * column. totals supplies the three header rows.
	 */
	MenuScreen(int mode, String title, String[][] table,
					  String[][] totals, int[][] cellColors) {
		System.out.println("SCORE CARD");
		setHeader(title, icons[CourseView.courseIndex], -1, 0);
		this.mode = mode;
		this.cellColors = cellColors;
		rowColors = cellColors[0];
		this.table = table;
		this.totalsTable = totals;
		items = table[0];
		// w1 must fit the labels, the totals labels, header row 2 with 22 px of arrow room, and
		// header row 0 with 16 px.
		int w1 = maxTextWidth(table[0], bodyFont) + 1;
		int w2 = maxTextWidth(totals[0], bodyFont) + 1;
		if (w1 < w2) w1 = w2;
		w2 = bodyFont.stringWidth(totals[0][2]) + 9 + 9 + 4;
		if (w1 < w2) w1 = w2;
		w2 = bodyFont.stringWidth(totals[0][0]) + 16;
		if (w1 < w2) w1 = w2;
		int col = table.length - 1;
		int w3 = maxTextWidth(table[col], bodyFont) + 4;
		int w4 = maxTextWidth(totals[col], bodyFont) + 4;
		if (w3 < w4) w3 = w4;
		w4 = bodyFont.stringWidth(totals[col][0]) + 4 + 16;
		if (w3 < w4) w3 = w4;
		// max becomes the widest middle column over its cells and header rows, plus 4 px.
		int max = 0;
		for (int i = 1; i < col; i++) {
			w4 = maxTextWidth(table[i], bodyFont) + 4;
			if (max < w4) max = w4;
			w4 = maxTextWidth(totals[i], bodyFont) + 4;
			if (max < w4) max = w4;
		}
		col = table.length - 2;
		w2 = panelWidth - w1 - w3;
		if (w2 < max) {
			w2 = max;
			w1 = panelWidth - w3 - w2;
		}
		// The middle space is split evenly and w1 absorbs the rounding. Example: panelWidth 176,
		// w1 40, w3 30, max 20 gives 106 / 20 = 5 columns of 21 px, and w1 becomes 176 - 30 - 105
		// = 41.
		int visibleCols = w2 / max;
		if (visibleCols > col) {
			visibleCols = col;
		}
		w2 = (panelWidth - w1 - w3) / visibleCols;
		w1 = panelWidth - w3 - w2 * visibleCols;
		visibleColumns = visibleCols;
		cellWidth = w2;
		tableX = w1;
		totalWidth = w3;
		// Three header rows plus 3 px come off the top; if rows still overflow, 9 px is kept for
		// the arrow.
		w4 = panelHeight - headerHeight - (rowHeight * 3 + 3);
		int rows = w4 / rowHeight;
		if (rows >= table[0].length)
			visibleRows = table[0].length;
		else
			visibleRows = (w4 - 9) / rowHeight;
		// Starts scrolled to the right end. Example: table.length 11 with 5 visible shows columns
		// 5–9 and keeps column 10 as totals.
		columnOffset = table.length - visibleColumns - 1;

		overflowsColumns = (visibleCols != col);
		overflowsRows = (visibleRows != table[0].length);

        if (overflowsColumns && Golf.soundIndex < 3 && scoreHintCount < 2) {
            scoreHintCount++;
            setContent(Golf.strings[55], true, 0x0da706,
                    true, false, false, false);
        }
		setCommands(null, confirmCommand);
	}

	/**
	 * Sets the title, icon and headerHeight. A course index of 0 or more replaces the title, icon,
	 * value and variant from the course tables and reserves two extra text lines. Height is the
	 * larger of icon height + 8 and the text height, plus 7. Example: fontLineHeight 14, two title
	 * lines with a course gives (2 + 2) * 14 + 5 = 61 px, so headerHeight is 68.
	 */
	final void setHeader(String title, Image icon, int courseIdx, int variant) {
		int w, h;
		iconIndex = courseIdx;

		if (courseIdx >= 0) {
			icon = icons[courseIdx];
			title = CourseView.terrainNames[courseIdx];
			iconValue = CourseView.courseTotals[courseIdx];
			iconVariant = variant;
		}

		h = 0;
		w = screenWidth;
		if (icon != null) {
			this.icon = icon;
			if (icon == defaultIcon) {
				h = 20;
			} else {
				h = icon.getHeight() + 8;
				w -= icon.getWidth() + 8;
			}
		}

		if (title != null) {
			fontLineHeight = font.getHeight() + 2 + 0;
			textLines = wrapText(title, w - 2, font);
			int h2 = (textLines.length * fontLineHeight);
            if (courseIdx >= 0)
                h2 = (textLines.length + 2) * fontLineHeight + 5;
			if (h < h2)
				h = h2;
		}

		textAreaWidth = w;
		headerHeight = h + 7 + 0;
	}

	/**
	 * An icon with no title is centred at the top. With a title, the icon is right-aligned and
	 * centred vertically within headerHeight minus the 7 px bottom band.
	 */
	final void paintHeader(Graphics g) {
		if (icon != null) {
			if (textLines == null) {
				g.drawImage(icon, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
			} else {
				int h = icon.getHeight();
				int w = icon.getWidth();
				int x = 0;
				int x2 = 0;
				int y = (headerHeight - 7 - h) / 2;
				// Icons without a course get a 32×32 framed box, and the icon is centred inside it
				// by the x and x2 offsets.
				if (iconIndex == -1) {
					fillBox(g, screenWidth - 4 - 32, y, 32, 32, 0);
					drawBox(g, screenWidth - 4 - 32, y, 32, 32, 0x3bfb2a);
					x = (32 - w) / 2;
					x2 = (32 - h) / 2;
				}
				g.drawImage(icon, screenWidth - 4 - x, y + x2,
						Graphics.RIGHT | Graphics.TOP);
			}
		}
		if (textLines != null) {
			int x;
			int y;
			int i;
			int lines = iconIndex >= 0 ? textLines.length + 2 : textLines.length;
			int h = fontLineHeight;
			int spacing = iconIndex >= 0 ? 5 : 0;
			Font font = this.font;
			g.setFont(font);
			y = (headerHeight - 7 - lines * h - spacing) / 2;
			x = textAreaWidth / 2;
			int fg = 0xffffff;
            int bg = 0x2a9e;
            // Header text colours switch when the backdrop colour is 0xffc50c.
            if(backgroundColor == 0xffc50c){
                fg = 0x803c00;
                bg = 0xfffc00;
            }
			for (i = 0; i < textLines.length; i++) {
				drawShadowedText(textLines[i],
						x, centerTextY(y, h, font),
						g, Graphics.HCENTER | Graphics.TOP,
                        fg, bg);
				y += h;
			}
			// Course headers add two boxed lines: Golf.strings[51] followed by iconValue, then the
			// variant label from optionIndices.
			if (iconIndex >= 0) {
				y += 1;
				int w = font.stringWidth(Golf.strings[53]) + font.stringWidth("宽度");
				int boxX = (textAreaWidth - w) / 2;
                int bg2 = 0x2a9e;
				fillBox(g, boxX, y, w, h, bg2);
				g.fillRect(boxX, y + h + 2, w, h);
				drawShadowedText(Golf.strings[51] + iconValue, x, centerTextY(y, h, font),
						g, Graphics.HCENTER | Graphics.TOP, 0xfffc00, 0);
				y += h + 2;
				drawShadowedText(Golf.strings[optionIndices[iconVariant]], x, centerTextY(y, h, font),
						g, Graphics.HCENTER | Graphics.TOP, 0xfffc00, 0);
			}
		}
	}

	/**
	 * Draws the mode 4 header row. Data columns are right-aligned to panelWidth, with a 7 px gap
	 * for the right arrow when not all columns fit. Header 0 is centred in the label area between
	 * marginX and the first column.
	 */
	final void paintColumnHeader(Graphics g) {
		int x2;
		int y = headerHeight;

        fillBox(g, 0, headerHeight, panelWidth, panelHeight, 0x195f);
        g.setColor(0x0da706);
		g.drawLine(0, y + rowHeight + 2,
				screenWidth, y + rowHeight + 2);
		g.drawLine(0, y + rowHeight - 0,
				screenWidth, y + rowHeight - 0);
		g.setColor(0x3bfb2a);
		g.drawLine(0, y + rowHeight + 1,
				screenWidth, y + rowHeight + 1);

		g.setColor(0xfffc00);

		x2 = panelWidth - columnWidth * visibleColumns -
				(columnHeaders.length - 1 == visibleColumns ? 0 : 7);

		x2 = x2 - marginX;
		int x = centerTextX(marginX, x2, bodyFont, columnHeaders[0]);
		int y2 = centerTextY(y, rowHeight, bodyFont);
		drawShadowedText(columnHeaders[0], x + 1, y2, g, Graphics.TOP | Graphics.LEFT, 0xfffc00, 0xfffc00);
		int width = columnWidth;

		x2 = panelWidth - columnWidth * visibleColumns -
				(columnHeaders.length - 1 == visibleColumns ? 0 : 7);

		for (int i = 0; i < visibleColumns; i++) {
			x = centerTextX(x2, width, bodyFont, columnHeaders[columnOffset + i]);
			drawShadowedText(columnHeaders[columnOffset + i], x, y2, g, Graphics.TOP | Graphics.LEFT, 0xfffc00, 0xfffc00);
			x2 += width;
		}

		y = y + (rowHeight - 7) / 2;

		int conA = panelWidth - columnWidth * visibleColumns -
				(columnHeaders.length - 1 == visibleColumns ? 0 : 7);

		conA = conA - marginX;
		// Left arrow when columns are hidden to the left, right arrow when more columns remain,
		// and up arrow when rows are scrolled.
		if (columnOffset > 1)
			fillHalfDiamondLeft(g, conA + marginX - 4 - 1, y, 7, 0xffc50c);
		if (columnOffset < table.length - visibleColumns)
			fillHalfDiamondRight(g, panelWidth - 4 - 1, y, 7, 0xffc50c);
		if (scrollOffset > 0)
			fillHalfDiamondTop(g, marginX, headerHeight + rowHeight - 4 - 3, 7, 0xffc50c);
	}

	/**
	 * Draws the three mode 7 header rows. Each row takes label text from the first totals column,
	 * the total from the last, and the visible middle columns from columnOffset. Divider lines go
	 * only under the first two rows.
	 */
	final void paintScoreHeader(Graphics g) {
		int i;
		int y = headerHeight;

        fillBox(g, 0, headerHeight, panelWidth, panelHeight, 0x195f);
        g.setColor(0x0da706);
		g.drawLine(0, y + rowHeight * 3 + 2,
				screenWidth, y + rowHeight * 3 + 2);
		g.drawLine(0, y + rowHeight * 3 - 0,
				screenWidth, y + rowHeight * 3 - 0);
		g.setColor(0x3bfb2a);
		g.drawLine(0, y + rowHeight * 3 + 1,
				screenWidth, y + rowHeight * 3 + 1);

		g.setColor(0xfffc00);
		String[] labels = totalsTable[0];
		String[] labels2 = totalsTable[totalsTable.length - 1];
		for (i = 0; i < 3; i++) {

			int tx = 0;
			int y2 = centerTextY(y, rowHeight, bodyFont);
			drawShadowedText(labels[i],
					centerTextX(tx, tableX, bodyFont, labels[i]),
					y2, g, Graphics.TOP | Graphics.LEFT, 0xfffc00, 0xfffc00);
			drawShadowedText(labels2[i],
					centerTextX(panelWidth - totalWidth, totalWidth, bodyFont, labels2[i]),
					y2, g, Graphics.TOP | Graphics.LEFT, 0xfffc00, 0xfffc00);
			for (int j = 0; j < visibleColumns; j++) {
				drawShadowedText(totalsTable[j + columnOffset][i],
						centerTextX(tableX + j * cellWidth + 1, cellWidth,
								bodyFont, totalsTable[j + columnOffset][i]),
						y2, g, Graphics.TOP | Graphics.LEFT, 0xfffc00, 0xfffc00);
			}
			if (i != 2) {
				g.setColor(0x3bfb2a);
				g.drawLine(0, y + rowHeight - 0 - 1,
						panelWidth - totalWidth, y + rowHeight - 0 - 1);
			}
			y += rowHeight;
		}

		y = headerHeight;
		y = y + (rowHeight - 7) / 2;

		int conA = tableX;
		if (columnOffset > 1)
			fillHalfDiamondLeft(g, conA - 4 - 1, y, 7, 0xffc50c);
		// The bound subtracts 1 more than in mode 4 because the last column stays fixed as totals.
		if (columnOffset < table.length - 1 - visibleColumns)
			fillHalfDiamondRight(g, panelWidth - totalWidth + 1 + 2, y, 7, 0xffc50c);
		if (scrollOffset > 0)
			fillHalfDiamondTop(g, 1, headerHeight + rowHeight * 3 - 4 - 3, 7, 0xffc50c);
	}

	/**
	 * Draws one score-card row. The label is clipped to tableX so long text cannot spill into the
	 * data cells. The total is centred in the right column, and each visible middle cell gets its
	 * own background from cellColors.
	 */
	final void paintScoreRow(Graphics g, int row, int y) {
		int x, y2;
		String s;
		String s2;
		y2 = centerTextY(y, rowHeight, bodyFont);
		int fgColor = 0xffffff;
		String[] col1 = table[0];
		String[] col2 = table[table.length - 1];
		s = col1[row];
		if (cellColors != null) {
			fillBox(g, 0, y, tableX, rowHeight,
					cellColors[0][row]);
		}
		g.setClip(0, y2, tableX, rowHeight);
		drawShadowedText(s, 1, y2, g, Graphics.TOP | Graphics.LEFT, fgColor, fgColor);

		g.setClip(0, 0, panelWidth, panelHeight);
		s2 = col2[row];
		x = centerTextX(panelWidth -
						totalWidth, totalWidth, bodyFont, s2);
		if (cellColors != null) {
			fillBox(g, panelWidth -
							totalWidth, y, tableX, rowHeight,
					cellColors[cellColors.length - 1][row]);
		}
		drawShadowedText(s2, x, y2, g, Graphics.TOP | Graphics.LEFT, fgColor, fgColor);
		for (int j = 0; j < visibleColumns; j++) {
			s = table[j + columnOffset][row];
			x = centerTextX(tableX + j * cellWidth + 1, cellWidth, bodyFont, s);
			if (cellColors != null) {
				fillBox(g, tableX + j * cellWidth + 1, y,
						cellWidth, rowHeight, cellColors[j + columnOffset][row]);
			}
			drawShadowedText(s, x, y2, g, Graphics.TOP | Graphics.LEFT, fgColor, fgColor);
		}

		g.setColor(0x3bfb2a);
		g.drawLine(0, y + rowHeight - 0 - 1,
				panelWidth, y + rowHeight - 0 - 1);
	}

	/**
	 * Drawn only when rows remain below the window. The default x centres the arrow over the
	 * sidebar number box; table modes use marginX, text modes centre it, and the score card uses x
	 * = 1.
	 */
	final void paintDownArrow(Graphics g, int y) {
		if (visibleRows + scrollOffset < items.length) {
			int x = sidebarWidth - 7 - (digitWidth - 7) / 2;
			y += 3;
			if (mode == 4 || mode == 3) {
				x = marginX;
			}
			if (6 == mode || mode == 5) {
				x = (panelWidth - 7) / 2;
			}
			if (mode == 7)
				x = 1;
			fillHalfDiamondBottom(g, x, y, 7, 0xffc50c);
		}
	}

	/**
	 * Drawn only when scrollOffset is above 0, with the same x rules as paintDownArrow except for
	 * mode 7.
	 */
	final void paintUpArrow(Graphics g, int y) {
		if (scrollOffset > 0) {
			int x = sidebarWidth - 7 - (digitWidth - 7) / 2;
			if (mode == 4 || mode == 3) {
				x = marginX;
			}
			if (6 == mode || mode == 5) {
				x = (panelWidth - 7) / 2;
			}
			fillHalfDiamondTop(g, x, y, 7, 0xffc50c);
		}
	}

	/**
	 * Draws a row of 10 segments with the first selected filled, centred on centerX. Example:
	 * panelWidth 176 gives step 16, starting at centerX - 80. The colour changes at levels above
	 * 3, 5 and 7.
	 */
	final void paintSlider(Graphics g) {
		int y = headerHeight + (panelHeight - headerHeight - 7) / 2;
		int step = (panelWidth - 6 - 7) / 10;
		int x = centerX - step * 5;
		int color = 0xee0000;
		if (selected > 3)
			color = 0xffc50c;
		if (selected > 5)
			color = 0xfffc00;
		if (selected > 7)
			color = 0x0da706;
		fillHalfDiamondLeft(g, 2, y, 7, color);
		fillHalfDiamondRight(g, panelWidth - 2 - 3, y, 7, color);
		g.setColor(color);
		for (int i = 0; i < 10; i++) {
			if (i < selected)
				g.fillRect(x, y, step - 2, 7);
			else
				g.drawRect(x, y, step - 2, 6);
			x += step;
		}
		y += 9;
		g.setColor(0xffffff);
		g.drawString(Golf.strings[97], 2, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(Golf.strings[98], panelWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * The backdrop and header come first, then the body by mode; super.paint runs last so what the
	 * base class draws lands on top.
	 */
	protected final void paint(Graphics g) {
		synchronized (lock) {
			g.setClip(0, 0, panelWidth, panelHeight);
			int left = marginX;
			int clipWidth = panelWidth;
			drawBackdrop(g, false);
			paintHeader(g);
			g.setFont(bodyFont);
			if (mode == 8) {
				paintSlider(g);
				super.paint(g);
				return;
			}
			int y = headerHeight;
			if (mode == 4) {
				paintColumnHeader(g);
				y += rowHeight + 3;
			} else if (mode == 7) {
				paintScoreHeader(g);
				y += rowHeight * 3 + 3;
			} else {
				// Overflowing text pages centre their rows vertically and fill the gap above. The
				// y -= 9 / y += 9 pair puts the up arrow in the strip just above the first row.
				if (6 == mode || mode == 5) {
					if (visibleRows < items.length) {
						int gap = (panelHeight - headerHeight - rowHeight * visibleRows) / 2;
						fillBox(g, 0, headerHeight, panelWidth, gap, 0x195f);
						g.setColor(0x3bfb2a);
						g.drawLine(0, y + gap - 1, panelWidth, y + gap - 1);
						y += gap - 9;
					} else {
						y -= 9;
					}
				}
				paintUpArrow(g, y + 2);
				y += 9;
			}
			// entries after the "*" entry are numbered one lower
			int numberShift = 0;
			// Mode 6 can scroll scrollOffset up to items.length, which is why its branch checks
			// row < items.length.
			for (int row = scrollOffset; row < scrollOffset + visibleRows; row++) {
				int textY = centerTextY(y, rowHeight, bodyFont);
				int fg = 0xffffff;
				if (5 == mode) {
					drawShadowedText(items[row], 1, textY, g, Graphics.TOP | Graphics.LEFT, fg, 0);
				} else if (6 == mode) {
					if (row < items.length) {
						int gap = (panelHeight - headerHeight - rowHeight * visibleRows) / 2;
						g.setClip(0, headerHeight + gap, panelWidth, rowHeight * visibleRows);
						drawShadowedText(items[row], centerX, textY - pixelOffset, g,
								Graphics.HCENTER | Graphics.TOP, 0xffffff, 0xffffff);
						g.setClip(0, 0, panelWidth, panelHeight);
					}
				} else {
					// Only list modes underline the selected row, with a three-line rule in two
					// greens.
					if (row == selected && (mode == 0 || mode == 1 || mode == 2)) {
						g.setColor(0x0da706);
						g.drawLine(left, y + rowHeight - 1, screenWidth, y + rowHeight - 1);
						g.drawLine(left, y + rowHeight + 1, screenWidth, y + rowHeight + 1);
						g.setColor(0x3bfb2a);
						g.drawLine(left, y + rowHeight + 0, screenWidth, y + rowHeight + 0);
						fg = 0xfffc00;
					}
					if ((mode == 4 || mode == 3 || mode == 7) && row == highlighted) {
						fg = 0xfffc00;
					}
					if ((mode == 3 || mode == 4) && rowColors != null) {
						fillBox(g, 0, y, panelWidth, rowHeight, rowColors[row]);
					}
					// Cells use the same right-aligned x as paintColumnHeader so text sits under
					// its header.
					if (mode == 4) {
						int gap = columnHeaders.length - 1 == visibleColumns ? 0 : 7;
						int x = panelWidth - columnWidth * visibleColumns - gap;
						for (int j = 0; j < visibleColumns; j++) {
							int cellX = centerTextX(x, columnWidth, bodyFont, table[columnOffset + j][row]);
							drawShadowedText(table[columnOffset + j][row], cellX, textY, g,
									Graphics.TOP | Graphics.LEFT, fg, fg);
							x += columnWidth;
						}
						if (rowNumbers != null) {
							drawShadowedText(rowNumbers[row], centerTextX(0, numberWidth, bodyFont, rowNumbers[row]),
									textY, g, Graphics.TOP | Graphics.LEFT, fg, fg);
						}
						g.setColor(0x3bfb2a);
						g.drawLine(0, y + rowHeight - 1, panelWidth, y + rowHeight - 1);
					}
					// The score row draws everything itself, so the label, clip and index steps
					// below are skipped.
					if (mode == 7) {
						paintScoreRow(g, row, y);
						y += rowHeight;
						continue;
					}
					if (mode == 3) {
						g.setColor(0x3bfb2a);
						g.drawLine(panelWidth - 2 - columnWidth - 2, y, panelWidth - 2, y);
						if (table[1] != null) {
							drawShadowedText(table[1][row], panelWidth - 3, textY, g,
									Graphics.TOP | Graphics.RIGHT, fg, fg);
						}
					}
					// Clip widths stop long labels from running into the data or value columns.
					if (mode == 4) {
						clipWidth = tableX - marginX + numberWidth;
					}
					if (mode == 3) {
						clipWidth = panelWidth - 2 - columnWidth - 2 - left;
					}
					g.setClip(left, y, clipWidth, rowHeight);
					drawShadowedText(items[row], left, textY, g, Graphics.TOP | Graphics.LEFT, fg, fg);
					g.setClip(0, 0, panelWidth, panelHeight);
					if (showIndex) {
						int boxWidth = mode == 1 ? starWidth : digitWidth;
						fillBox(g, sidebarWidth - boxWidth, y + 1, boxWidth, rowHeight - 2, 0xad0000);
						String s = "" + (row + 1 - numberShift);
						int labelWidth = digitWidth;
						// This is an identity test; it holds because screenFor fills items with
						// the same Golf.strings references. Example: the item at row 5 shows "*",
						// and row 6 shows 6 + 1 - 1 = 6.
						if (items[row] == Golf.strings[50]) {
							s = "*";
							numberShift = 1;
							labelWidth = starWidth;
						}
						drawShadowedText(s, sidebarWidth - labelWidth + 1, textY, g,
								Graphics.TOP | Graphics.LEFT, fg, fg);
					}
				}
				y += rowHeight;
			}
			int nextRow;
			// While mode 6 is mid-scroll, the row entering from below is drawn shifted up by
			// pixelOffset, clipped to the text window.
			if (6 == mode && pixelOffset != 0 && (nextRow = scrollOffset + visibleRows) < items.length) {
				int gap = (panelHeight - headerHeight - rowHeight * visibleRows) / 2;
				g.setClip(0, headerHeight + gap, panelWidth, rowHeight * visibleRows);
				int textY = centerTextY(y, rowHeight, bodyFont);
				drawShadowedText(items[nextRow], centerX, textY - pixelOffset, g,
						Graphics.HCENTER | Graphics.TOP, 0xffffff, 0xffffff);
				g.setClip(0, 0, panelWidth, panelHeight);
			}
			if (mode == 3) {
				g.setColor(0x3bfb2a);
				g.drawLine(panelWidth - 2 - columnWidth - 2, y, panelWidth - 2, y);
			}
			// Covers whatever lies below the text window and draws its bottom border.
			if ((6 == mode || mode == 5) && visibleRows < items.length) {
				fillBox(g, 0, y, panelWidth, panelHeight - y, 0x195f);
				g.setColor(0x3bfb2a);
				g.drawLine(0, y, panelWidth, y);
			}
			paintDownArrow(g, y);
			paintGrid(g);
			super.paint(g);
		}
	}

	/**
	 * Draws the vertical column borders for modes 3, 4 and 7. In modes 4 and 7, drawGrid is
	 * clipped to the area below the table, and also below the arrow strip when rows overflow.
	 */
	final void paintGrid(Graphics g) {
		int x, y;
		if (mode == 4) {
			g.setColor(0x3bfb2a);
			x = panelWidth - columnWidth * visibleColumns -
					(columnHeaders.length - 1 == visibleColumns ? 0 : 7);
			y = headerHeight + rowHeight + 3 + visibleRows * rowHeight - 1;
			for (int i = 0; i <= visibleColumns; i++) {
				g.drawLine(x, headerHeight, x, y);
				x += columnWidth;
			}
			if (numberWidth > 0)
				g.drawLine(numberWidth + 1, headerHeight, numberWidth + 1, y);
			y++;

			int clipY = y;
			if (overflowsRows)
				clipY += 9 + 1;
			g.setClip(0, clipY, panelWidth, panelHeight - clipY);
			drawGrid(g, 2);
			g.setClip(0, 0, panelWidth, panelHeight);
		} else if (mode == 7) {
			g.setColor(0x3bfb2a);
			x = tableX;
			y = headerHeight + rowHeight * 3 + 3 + visibleRows * rowHeight - 1;
			g.drawLine(x, headerHeight, x, y);
			for (int i = 0; i < visibleColumns; i++) {
				x += cellWidth;
				g.drawLine(x, headerHeight, x, y);
			}
			y++;

			int clipY = y;
			if (overflowsRows)
				clipY += 9 + 1;
			g.setClip(0, clipY, panelWidth, panelHeight - clipY);
			drawGrid(g, 2);
			g.setClip(0, 0, panelWidth, panelHeight);
		} else if (mode == 3) {
			g.setColor(0x3bfb2a);
			g.drawLine(panelWidth - 2 - columnWidth - 2, headerHeight,
					panelWidth - 2 - columnWidth - 2, panelHeight);
			g.drawLine(panelWidth - 2, headerHeight,
					panelWidth - 2, panelHeight);
		}
	}

	/**
	 * Has an effect only while running in mode 6. Each call waits out scrollDelay, then adds
	 * scrollStep to pixelOffset and carries whole rows into scrollOffset. Example: rowHeight 14,
	 * pixelOffset 12, step 4 gives 16, so scrollOffset + 1 and pixelOffset 2. Past the last row,
	 * the shown screen returns to previousScreen; scrolling up at the top stops at 0.
	 */
	public final void clearRunning() {
		if (!running)
			return;
		if (mode == 6) {
			if (scrollDelay > 0) {
				scrollDelay--;
			} else {
				pixelOffset += scrollStep;
				if (pixelOffset >= rowHeight) {
					if (scrollOffset < items.length)
						scrollOffset++;
					else if (isShown())
						switchTo(previousScreen);
					pixelOffset -= rowHeight;
				} else if (pixelOffset < 0) {
					if (scrollOffset > 0) {
						scrollOffset--;
						pixelOffset += rowHeight;
					} else
						pixelOffset = 0;
				}
				refresh();
			}
			sleep(GameCanvas.baseDelay > 0 ? GameCanvas.baseDelay : 10);
		}
	}

	/**
	 * Each time a mode 6 screen is shown, it restarts slowly after a 10-tick pause.
	 */
	protected final void showNotify() {
		if (mode == 6) {
			scrollStep = 1;
			scrollDelay = 10;
			startRunning();
		}
	}

	/**
	 * Releasing UP or DOWN drops the fast ±4 scroll back to the slow default.
	 */
	public final void keyReleased(int keyCode) {
		if (mode != 6)
			return;
		int action = getGameAction(keyCode);
		if (action == Canvas.DOWN || action == Canvas.UP) {
			scrollStep = 1;
			scrollDelay = 10;
		}
	}

	/**
	 * Input is ignored while pendingAction is 3 or more, during handleCommand's confirmation
	 * steps. While contentReady is set, any key other than FIRE only calls stopRunning.
	 */
	final void onKey(int keyCode) {
		if (pendingAction >= 3)
			return;

		int action = getGameAction(keyCode);
		if (contentReady &&
				FIRE != action) {
			stopRunning();
			return;
		}

		if (mode == 8) {
			if (action == LEFT && selected > 1) {
				selected--;
			}

			if (action == RIGHT && selected < 10) {
				selected++;
			}
			stopRunning();
			refresh();
			return;
		}

		if (mode == 0 || mode == 1 ||
				mode == 2) {
			// Number keys select and activate at once. In mode 1, keys above 5 skip the "*" row.
			// Example: KEY_NUM7 selects index 7, which is displayed as 7.
			if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
				int offset = 0;
				if (mode == 1 && keyCode > KEY_NUM5)
					offset = 1;
				if (selectItem(keyCode - KEY_NUM1 + offset))
					GameScreen.handleCommand(okCommand, this);
				stopRunning();
				return;
			}

			if (action == DOWN)
				selectItem(selected + 1);
			if (action == UP)
				selectItem(selected - 1);
		}

		if (FIRE == action ||
				keyCode == 0)
			GameScreen.handleCommand(okCommand, this);


		// Selecting the first row past the window scrolls by exactly one row through selectItem.
		// Example: visibleRows 10 and scrollOffset 0 selects row 10, so scrollOffset becomes 1.
		if (mode == 5 || mode == 3) {
			if (action == DOWN)
				selectItem(scrollOffset + visibleRows);
			if (action == UP)
				selectItem(scrollOffset - 1);
		}

		// Holding DOWN or UP scrolls mode 6 at 4 px per tick with no delay until the key is
		// released.
		if (mode == 6) {
			if (action == DOWN) {
				scrollDelay = 0;
				scrollStep = 4;
				refresh();
			}
			if (action == UP) {
				scrollDelay = 0;
				scrollStep = -4;
				refresh();
			}
			return;
		}

		if (mode == 4 || mode == 7) {
			if (action == LEFT)
				scrollColumnLeft();
			if (action == RIGHT)
				scrollColumnRight();

			if (action == DOWN)
				selectItem(scrollOffset + visibleRows);
			if (action == UP)
				selectItem(scrollOffset - 1);
		}
		stopRunning();
	}

	/**
	 * Column 0 is the label column, so 1 is the leftmost data offset.
	 */
	final void scrollColumnLeft() {
		if (columnOffset > 1) {
			columnOffset--;
			refresh();
		}
	}

	final void scrollColumnRight() {
		if (columnOffset < table.length - visibleColumns -
				(mode == 7 ? 1 : 0)) {
			columnOffset++;
			refresh();
		}
	}

	/**
	 * Dismisses the overlay content and restores the commands. Mode 7 keeps its own confirm
	 * command instead of cancel/ok, and pendingAction is cleared.
	 */
	final void goBack() {
		dismissable = false;
		contentReady = false;
		if (mode != 7) {
            System.out.println("BACK 5");
            setCommands(cancelCommand, okCommand);
		}
		restoreCommands();
		pendingAction = 0;
		repaintIfActive();
	}

	/**
	 * Returns false and changes nothing when the index is out of range. Otherwise it moves
	 * scrollOffset just enough to keep the row visible. Example: visibleRows 5, scrollOffset 0,
	 * select 7 gives scrollOffset 3.
	 */
	final boolean selectItem(int index) {
		if (index < 0 || index >= items.length)
			return false;

		selected = index;

		if (selected - scrollOffset > visibleRows - 1)
			scrollOffset = selected - (visibleRows - 1);

		if (selected < scrollOffset)
			scrollOffset = selected;
		repaintIfActive();
		return true;
	}

	/**
	 * Builds the screen for an index once and caches it. Screen 17 is a mode 1 list with
	 * defaultIcon, screen 14 uses the title image, and screens 15 and 16 become mode 2 with a
	 * course header. Later calls reset the selection to 0 and sync the selection with the current
	 * settings.
	 */
	static final MenuScreen screenFor(int screenIdx) {
		if (screens[screenIdx] == null) {
			int mode = 0;
			Image icon = null;
			int courseIdx = -1;
			int variant = GameCanvas.currentStage;
			if (screenIdx == 17) {
				mode = 1;
				icon = defaultIcon;
			} else if (screenIdx == 18) {
				mode = 0;
				icon = null;
			} else if (screenIdx == 14) {
				icon = StartupCanvas.titleImage;
			} else if (screenIdx > 13) {
				mode = 2;
				courseIdx = CourseView.courseIndex;
			}

			String title = null;
			if (titleKeys[screenIdx] >= 0)
				title = Golf.strings[titleKeys[screenIdx]];

			String[] menuItems = null;

			if (screenIdx == 4) {
				menuItems = CourseView.terrainNames;
			} else if (itemKeys[screenIdx] != null) {
				// Screen 17 drops key position 6, and screens 10 and 11 drop position 1. Example
				// for screen 11: keys 99, 102, 127, 128, 129, 23 yield items from 99, 127, 128,
				// 129, 23.
				int len = itemKeys[screenIdx].length;
				if (screenIdx == 17)
					len--;
				if (screenIdx == 11 || screenIdx == 10)
					len--;
				menuItems = new String[len];
				for (int i = 0, j = 0; i < menuItems.length; j++) {
					if (j == 1 && (screenIdx == 11 || screenIdx == 10))
						continue;
					if (j == 6 && screenIdx == 17)
						continue;
					menuItems[i] = Golf.strings[itemKeys[screenIdx][j]];
					i++;
				}
			}

			screens[screenIdx] = new MenuScreen(
					mode, title, menuItems, icon, courseIdx, variant);

		} else if (screenIdx != 14 ||
				(!navLocked && screens[screenIdx] != screenManager.current)) {

			screens[screenIdx].selectItem(0);
		}

		if (screenIdx == 6)
			screens[6].selectItem(Golf.vibrateEnabled ? 0 : 1);
		if (screenIdx == 5)
			screens[5].selectItem(Golf.soundEnabled ? 0 : 1);
		if (screenIdx == 4)
			screens[4].selectItem(CourseView.courseIndex);
		if (screenIdx == 9)
			screens[9].selectItem(GameCanvas.currentStage);
		// Requesting screen 15 or 16 also sets screens[13] to screen 7 or 8 respectively.
		if (screenIdx == 15)
			screens[13] = screenFor(7);

		if (screenIdx == 16)
			screens[13] = screenFor(8);

		return screens[screenIdx];
	}

	static final void showRules() {
		switchTo(new MenuScreen(5, Golf.strings[87], rulesText));
	}

	/**
	 * Acts on a command by identity: overlay content is dismissed first, cancel returns to
	 * previousScreen, and each cached screen has its own branch. The input flag defers a step to
	 * the end: 1 loads a game and shows an error on failure, 3 ends the stage and returns to
	 * screen 17, and 4 opens a confirmation with pendingAction 5.
	 */
	static final void handleCommand(Command c, Displayable item) {
		if (item == null)
			return;
		MenuScreen screen = (MenuScreen) item;

		if (screen.dismissable && screen.contentReady) {
			screen.goBack();
			return;
		}

		if (c == cancelCommand) {
			switchTo(screen.previousScreen);
			return;
		}

		int input = 0;

		if (screen == screens[14]) {
			if (screen.selected == 0) {
				keypadScreen.setCommands(cancelCommand, null);
				keypadScreen.show();
				switchTo(keypadScreen);
			}
			if (screen.selected == 1) {
				switchTo(screenFor(0));
			}
			if (screen.selected == 2) {
				showRules();
			}
		} else if (screen == screens[1]) {

			MenuScreen next = screenFor(4);
			next.setHeader(Golf.strings[107], null, -1, 0);
			next.pendingAction = 1;
			switchTo(next);
		} else if (screen == screens[0]) {
			// Screen 0's items come from keys 68–75, so the page title repeats the chosen item and
			// the body comes from the matching string 76 onward.
			switchTo(new MenuScreen(5, Golf.strings[
					68 + screen.selected],
					Golf.strings[
							76 + screen.selected]));
		} else if (screen == screens[9]) {
			// The result depends on which screen opened screen 9: screen 15 stores the chosen
			// stage, screen 17 shows that stage's stats, and screen 4 builds a score table when
			// screen 1's first item was chosen.
			MenuScreen prev = (MenuScreen) screen.previousScreen;
			if (prev == screens[15]) {
				prev.iconVariant = screen.selected;
				prev.selectItem(0);

				GameCanvas.currentStage = screen.selected;
				switchTo(screen.previousScreen);
			}
			if (prev == screens[17] && prev.selected == 3) {
				switchTo(
						GameCanvas.buildStatsMenu(
								GameCanvas.stageStats[screen.selected],
								Golf.strings[64] + Golf.strings[
										optionIndices[
												screen.selected]]));
			}
			if (prev == screens[4]) {
				int courseIdx = prev.selected;
				if (screens[1].selected == 0) {

					switchTo(ScoreEntry.buildTable(
							courseIdx, screen.selected, null));
				} else {
					System.out.println("world rank content!");
				}
			}

		} else if (screen == screens[15]) {
			if (screen.selected == 0 && !paused) {
				// When soundIndex is 3 or more, or after a session has run, this branch confirms
				// directly. Otherwise it resets keypadScreen and shows it with confirm only.
				if (Golf.soundIndex >= 3 || GameCanvas.sessionCount >= 1) {
					Golf.instance.commandAction(confirmCommand, keypadScreen);
				} else {
					keypadScreen.show();
					keypadScreen.setCommands(null, confirmCommand);
					switchTo(keypadScreen);
				}
			}
			if (screen.selected == 1)
				input = 1;


			if (screen.selected == 2) {
				MenuScreen next = screenFor(9);
				next.setHeader(Golf.strings[125], null, -1, 0);
				switchTo(next);
			}
			if (screen.selected == 3) {
				MenuScreen next = screenFor(4);
				next.setHeader(Golf.strings[108], null, -1, 0);
				switchTo(next);
			}
		} else if (screen == screens[4]) {
			// Reached from screen 1, or from screen 17's third item, a course choice leads on to
			// screen 9. Otherwise a new course reloads the terrain tables and rebuilds the
			// caller's header.
			if ((screen.previousScreen == screens[17]
					&&
					((MenuScreen) screen.previousScreen).selected == 2) ||
					screen.previousScreen == screens[1]) {
				MenuScreen next = screenFor(9);
				next.setHeader(Golf.strings[126], null, -1, 0);
				switchTo(next);
			} else if (screen.selected != CourseView.courseIndex) {

				CourseView.courseIndex = screen.selected;


				CourseView.loadTerrainTables();

				MenuScreen prev = (MenuScreen) screen.previousScreen;


				prev.setHeader(null, null, CourseView.courseIndex, GameCanvas.currentStage);

				// The header height has changed, so visible rows are recomputed before the
				// selection resets.
				prev.visibleRows = (prev.panelHeight - prev.headerHeight - 9 * 2) / rowHeight;
				if (prev.visibleRows > prev.items.length)
					prev.visibleRows = prev.items.length;
				prev.selectItem(0);

				prev.setContent(Golf.strings[109], true, 0x0da706,
						true, false, false, false);

				switchTo(screen.previousScreen);
			} else {

				screen.setContent(Golf.strings[109], true, 0x0da706,
						true, false, false, false);
			}
		} else if (screen == screens[17]) {
			if (c == selectCommand) {
				exitGame();
				return;
			}

			if (screen.selected == 0)
				switchTo(screenFor(15));
			if (screen.selected == 1)
				switchTo(screenFor(15));


			if (screen.selected == 2) {
				screenFor(1);
				MenuScreen next = screenFor(4);
				next.setHeader(Golf.strings[107], null, -1, 0);
				next.pendingAction = 1;
				switchTo(next);
			}


			if (screen.selected == 3) {
				MenuScreen next = screenFor(9);
				next.setHeader(Golf.strings[126], null, -1, 0);
				switchTo(next);
			}

			if (screen.selected == 4)
				switchTo(screenFor(Golf.resumed ? 11 : 10));
			if (screen.selected == 5) {
				switchTo(screenFor(14));
			}
			if (screen.selected == 6) {
				try {
					switchTo(screenFor(18));
				} catch (Exception e) {
					System.out.println("e.d");


					e.printStackTrace();
				}
			}
			if (screen.selected == 7)
				exitGame();
		} else if (screen == screens[10] || screen == screens[11]) {
			if (c == okCommand) {
				// Non-zero selections are shifted by one to undo the item screenFor dropped, so
				// they match key positions. Position 2 starts a confirmation with pendingAction 3.
				int selected = screen.selected;
				if (selected == 0) {
					switchTo(screenFor(5));
				} else {
					selected++;
				}
				if (selected == 1)
					switchTo(screenFor(6));
				if (selected == 2) {
					screen.pendingAction = 3;
					screen.showTextScreen(Golf.strings[61]);
				}
				if (selected == 3)
					switchTo(
							new MenuScreen(6, Golf.strings[110],
									Golf.strings[130]));
				if (selected == 4) {
					switchTo(
							new MenuScreen(5, Golf.strings[56],
                                    Golf.strings[105] + Golf.strings[106]));
				}
			} else if (c == continueCommand) {
				// After confirmation, the stage stats are zeroed, each player gets new score
				// buckets, and the state is saved before the done message appears.
				if (screen.pendingAction == 3) {
					screen.removeCommands();
					screen.setContent(Golf.strings[65], false, 0x0da706,
							true, false, false, false);
					screen.refresh();
					int i;
					for (i = 0; i < 3; i++) {
						// Clears all three stage-stat rows and gives each player fresh zeroed level
						// stats, then saves at once.
						for (int j = 0; j < GameCanvas.stageStats[i].length; j++) {
							GameCanvas.stageStats[i][j] = 0;
						}
					}
					if (GameCanvas.players != null) {
						for (int j = 0; j < GameCanvas.players.length; j++) {
							if (GameCanvas.players[j] != null)
								GameCanvas.players[j].scoreBuckets = new int[11];
						}
					}
					StartupCanvas.saveGameState();
                    System.out.println("BACK 1");
                    screen.setCommands(cancelCommand, okCommand);
					screen.setContent(Golf.strings[66], true, 0x0da706,
							true, false, false, false);
					screen.pendingAction = 0;
				}
			} else if (c == helpCommand) {
				screen.goBack();
			}
		} else if (screen == screens[7]) {
			// Screen 7 works as a small state machine over pendingAction: 4 saves the game after
			// confirmation, and 5 sets input 3 to end the stage.
			if (c == okCommand) {
				if (screen.pendingAction != 0)
					return;

				if (screen.selected == 0)
					switchTo(gameCanvas);
				if (screen.selected == 1) {
					screen.pendingAction = 4;
					screen.showTextScreen(
							Golf.strings[59]);
				}
				if (screen.selected == 2)
					input = 1;
				if (screen.selected == 3)
					switchTo(screenFor(Golf.resumed ? 11 : 10));
				if (screen.selected == 4)
					input = 4;
			} else if (c == continueCommand) {
				if (screen.pendingAction == 3) {
					screen.setContent(
							Golf.strings[59],
							false, 0xad0000, true, false, false, false);
					screen.pendingAction = 4;
					screen.refresh();
				} else if (screen.pendingAction == 4) {
					screen.removeCommands();
					screen.setContent(Golf.strings[124], false, 0x0da706,
							true, false, false, false);
					screen.refresh();
					gameCanvas.saveGame();
					screen.selectItem(0);
                    System.out.println("BACK 2");
                    screen.setCommands(cancelCommand, okCommand);
					screen.restoreCommands();
					screen.setContent(Golf.strings[58], true, 0x0da706,
							true, false, false, false);
					screen.pendingAction = 0;
				} else if (screen.pendingAction == 5) {
					input = 3;
				}
			} else if (c == helpCommand) {
				screen.goBack();
			}
		} else if (screen == screens[6] || screen == screens[5]) {
			// The first row means on. The setting is saved at once, and the screen returns to its
			// caller.
			if (screen == screens[6])
				Golf.vibrateEnabled = screen.selected == 0;
			else if (screen == screens[5])
				Golf.soundEnabled = screen.selected == 0;
			StartupCanvas.saveGameState();
			switchTo(screen.previousScreen);
		} else if (screen == screens[18]) {
			if (c == okCommand) {
				int selected;
				if ((selected = screen.selected) == 0) {
					switchTo(
							new MenuScreen(6, Golf.strings[110],
									Golf.strings[130]));
				} else {
					switchTo(
							new MenuScreen(5, Golf.strings[56],
                                    Golf.strings[105] + Golf.strings[106]));
				}
			}
		} else {
			switchTo(screen.previousScreen);
		}

		if (input == 1) {
			if (!gameCanvas.loadGame()) {
				screen.setContent(Golf.strings[60], true, 0xad0000, true, false, false, false);
				return;
			}
		} else if (input == 3) {
			gameCanvas.endStage();
			switchTo(screens[17]);
			screen.goBack();
			return;
		} else if (input == 4) {
			screen.pendingAction = 5;
			screen.showTextScreen(Golf.strings[63]);
		}
	}
}
