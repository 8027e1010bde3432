/**
 * Keeps a best-score table of 4 groups by 3 tiers by 10 ranked entries, plus five column headings,
 * all in static fields that initTable must fill before insertScore or buildTable run. isBetterThan
 * orders entries, and insertScore keeps each list ranked by shifting entries down. buildTable
 * turns one list into text columns for a MenuScreen, marking rows that match given rounds.
 * buildCompareTable ranks two rounds head to head and builds a titled result screen.
 */
final class ScoreEntry {
	String name;
	int[] stats;
	static String[] typeNames;
	static ScoreEntry[][][] table;
	static int selectedIndex = -1;

	ScoreEntry() {
		name = "";
		stats = new int[4];
	}

	// lower stats[0] wins; ties are broken by higher values of the following stats
	final boolean isBetterThan(ScoreEntry other) {
		if (stats[0] < other.stats[0]) {
			return true;
		}
		if (stats[0] == other.stats[0]) {
			if (stats[1] > other.stats[1]) {
				return true;
			}
			if (stats[1] == other.stats[1]) {
				if (stats[2] > other.stats[2]) {
					return true;
				}
				if (stats[2] == other.stats[2] && stats[3] > other.stats[3]) {
					return true;
				}
			}
		}
		return false;
	}

	static final void initTable() {
		table = new ScoreEntry[4][][];

		for (int group = 0; group < table.length; group++) {
			table[group] = new ScoreEntry[3][];
			for (int tier = 0; tier < table[group].length; tier++) {
				table[group][tier] = new ScoreEntry[10];
				for (int slot = 0; slot < table[group][tier].length; slot++) {
					ScoreEntry entry;
					(entry = new ScoreEntry()).name = new String(Golf.strings[148 + slot]);
					// Seeds are ranked best first: slot 0 gets 78, 2000 and 270*4096, slot 9 gets
					// 96, 1100 and 252*4096, with stats[2] left at 0.
					entry.stats[0] = 78 + slot + slot;
					entry.stats[1] = 2000 - 100 * slot;
					entry.stats[3] = (270 - 2 * slot) * 4096;
					table[group][tier][slot] = entry;
				}
			}
		}
		typeNames = new String[5];
		for (int i = 0; i < 5; i++) {
			typeNames[i] = Golf.strings[143 + i];
		}
	}

	final void copyFrom(ScoreEntry other) {
		name = new String(other.name);
		for (int i = 0; i < stats.length; i++) {
			stats[i] = other.stats[i];
		}
	}

	final boolean equalsEntry(ScoreEntry other) {
		boolean same = name.compareTo(other.name) == 0;
		int idx = 0;
		// Starts from the name comparison and stops at the first differing stat, so the result is
		// true only when the name and all four stats match.
		for (; same && idx < stats.length; same = stats[idx] == other.stats[idx], idx++) {
			;
		}
		return same;
	}

	// returns the 1-based rank the entry was inserted at, or 0 if it did not qualify
	static final int insertScore(ScoreEntry entry, int group, int tier) {
		int result = 0;
		ScoreEntry[] entries = table[group][tier];
		int slot;
		// Stops at the first entry the new one beats; an entry equal in every stat is not better,
		// so it lands below existing equals. Example: against 78, 80, 82 the score 81 stops at
		// slot 2 and returns 3.
		for (slot = 0; slot < entries.length && !entry.isBetterThan(entries[slot]); slot++) {
			;
		}

		if (slot < entries.length) {
			result = slot + 1;
			// Copies values from the bottom up so nothing is overwritten before it moves; the last
			// entry falls off, and each slot keeps its own object.
			for (int j = entries.length - 2; j >= slot; j--) {
				entries[j + 1].copyFrom(entries[j]);
			}
			entries[slot].copyFrom(entry);
			return result;
		}

		return result;
	}

	static final MenuScreen buildTable(int group, int tier, Round[] rounds) {
		ScoreEntry[] entries = table[group][tier];
		String[][] columns = new String[5][];
		for (int row = 0; row < columns.length; row++) {
			columns[row] = new String[entries.length];
		}

		int[] iconValues = new int[entries.length];
		for (int row = 0; row < entries.length; row++) {
			columns[0][row] = entries[row].name;
			int diff;
			// Shown relative to the course total: 80 against 72 prints +8, 70 prints -2 and an
			// exact match prints 0.
			if ((diff = entries[row].stats[0] - CourseView.courseTotals[group]) == 0) {
				columns[1][row] = "0";
			} else if (diff < 0) {
				columns[1][row] = Integer.toString(diff);
			} else {
				columns[1][row] = new StringBuffer("+").append(diff).toString();
			}

			columns[2][row] = Integer.toString(entries[row].stats[1]);
			columns[3][row] = Integer.toString(entries[row].stats[2]);
			columns[4][row] = MathUtil.formatFixed(entries[row].stats[3], 1);

			if (rounds != null) {
				for (int j = 0; j < rounds.length; j++) {
					// A later matching round overwrites an earlier one's colour; rows with no
					// match keep 0.
					if (rounds[j].scoreEntry.equalsEntry(entries[row])) {
						iconValues[row] = rounds[j].values[Round.color];
					}
				}
			}
		}

		return new MenuScreen(4, null, columns, typeNames, iconValues, 1, null, group, tier);
	}

	static final MenuScreen buildCompareTable(Round[] rounds, int hole) {
		Round[] ordered = new Round[rounds.length];
		for (int idx = 0; idx < ordered.length; idx++) {
			ordered[idx] = rounds[idx];
		}
		// Only the first two rounds are put in order, better one first, so at least two must be
		// passed.
		if (!ordered[0].scoreEntry.isBetterThan(ordered[1].scoreEntry)) {
			Round temp = ordered[1];
			ordered[1] = ordered[0];
			ordered[0] = temp;
		}

		String[][] columns = new String[5][];
		for (int idx = 0; idx < columns.length; idx++) {
			columns[idx] = new String[ordered.length];
		}

		int[] iconValues = new int[ordered.length];
		for (int idx = 0; idx < ordered.length; idx++) {
			columns[0][idx] = ordered[idx].nameText;
			columns[1][idx] = ordered[idx].scoreText();
			columns[2][idx] = Integer.toString(GameCanvas.sumScore(ordered[idx].tallies));
			columns[3][idx] = Integer.toString(ordered[idx].values[Round.bonusSum]);
			columns[4][idx] = MathUtil.formatFixed(ordered[idx].values[Round.bestDistance], 1);
			iconValues[idx] = ordered[idx].values[Round.color];
		}

		int color;

		String title;
		// After the swap this is false only when the two entries tie on all four stats, because
		// isBetterThan compares them in a strict order.
		if (ordered[0].scoreEntry.isBetterThan(ordered[1].scoreEntry)) {
			String u = ordered[0].nameText;
			if (hole < 18) {
				title = new StringBuffer(String.valueOf(u)).append(Golf.strings[140])
						.append(Integer.toString(hole)).append(Golf.strings[142]).toString();
				color = ordered[0].values[Round.color];
			} else {
				title = new StringBuffer(String.valueOf(u)).append(Golf.strings[8]).toString();
				color = 16762124;
			}
		} else {
			title = Golf.strings[139];
			if (hole < 18) {
				title = new StringBuffer(String.valueOf(title)).append(Golf.strings[141]).append(hole)
						.append(Golf.strings[142]).toString();
			}
			color = 356352;
		}

		MenuScreen lm;
		(lm = new MenuScreen(4, title, columns, typeNames, iconValues, 1,
				MenuScreen.icons[CourseView.courseIndex], -1, 0)).backgroundColor = color;
		lm.setCommands(null, GameScreen.confirmCommand);
		return lm;
	}
}
