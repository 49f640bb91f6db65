/**
 * An equipment item: its type, its element and up to ten effect rows.
 */
public final class Item
{
    /**
     * Item type, 0 to 24; type / 5 is its category.
     */
    public int type;

    /**
     * Read only by label, which passes it to GameTables.getElementName.
     */
    public int element;

    /**
     * Effect rows.
     *
     * <pre>
     * [n][0] = effect id (-1 if the row
     *          is empty)
     * [n][1] = amount of the effect
     * [n][2] = 1 -> active, 0 -> inactive
     * </pre>
     */
    public int[][] effects = new int[10][3];

    /**
     * The active flag also starts at -1, which is neither 0 nor 1. Code that fills a row must set
     * it before hasInactiveEffect counts the row.
     */
    public Item()
    {
        // mark all rows empty
        {
            int i1;
            int i2;

            // Every cell, amount and active flag included, is set to -1, but the methods below
            // treat a row as filled only when effects[n][0] >= 0.
            for (i1 = 0; i1 < 10; i1++)
            {
                for (i2 = 0; i2 < 3; i2++)
                    this.effects[i1][i2] = -1;
            }
        }
    }

    /**
     * Gives 1 to 5 for a non-negative type; type 7 gives 3.
     */
    public final int grade()
    {
        // Java's % keeps the sign of the dividend, so a negative type gives a grade from -3 to 1;
        // for example type -7 gives -2 + 1 = -1.
        return this.type % 5 + 1;
    }

    /**
     * A grade 1 item passes at any non-negative level, since (1 - 1) * 5 is 0.
     */
    public final boolean canEquip(int level)
    {
        // Grade 5 fits every level. Otherwise the lowest level is (grade - 1) * 5, so grade 3
        // starts at 10.
        if (this.grade() == 5)
            return true;
        else if ((this.grade() - 1) * 5 <= level)
            return true;
        else
            return false;
    }

    /**
     * Grade 1 gives 1 and grade 4 gives 16.
     */
    public final int requiredLevel()
    {
        // Grade 3 gives 11; grade 5 gives 0.
        if (this.grade() == 5)
            return 0;
        else
            return (this.grade() - 1) * 5 + 1;
    }

    public final String label()
    {
 	// The item name comes first and the element name follows directly, with no separator.
 	return new StringBuffer().append(GameTables.getItemName(type)).append(GameTables.getElementName(element)).toString();
    }

    public final String description()
    {
        // Keyed on type alone, so two items that differ only in element share a description.
        return GameTables.getItemDescription(this.type);
    }
    
    public static String effectName(int i) 
    {
        // Indexes the array directly, so a negative id such as the -1 of an empty row throws
        // ArrayIndexOutOfBoundsException.
        return GameTables.effectNames[i];
    }
    
    /**
     * Amount of the effect on the given stat,
     * counting only active rows.
     */
    public final int amountOf(int stat)
    {
        int i;

        // Returns the amount of the first matching active row only, not a sum over rows.
        for (i = 0; i < 10; i++)
        {
            // A row counts only when its flag is exactly 1, so rows still holding the
            // constructor's -1 flag are skipped like inactive ones.
            if (this.effects[i][0] >= 0 && this.effects[i][2] == 1)
                if (GameTables.getEffectStat(this.effects[i][0]) == stat)
                    return this.effects[i][1];
        }
        
        // Also returned when the matching row's amount is 0, so the two cases cannot be told
        // apart.
        return 0;
    }

    public final boolean addAmount(int stat, int amount)
    {
        int i;

        // Adds to the first filled row on the stat, active or not. It never fills an empty row,
        // so it returns false when no row has the stat.
        for (i = 0; i < 10; i++)
        {
            // The active flag is not tested here, unlike amountOf.
            if (this.effects[i][0] >= 0 && GameTables.getEffectStat(this.effects[i][0]) == stat)
            {
                // No bound is applied, so the amount can go negative, and an inactive row's change
                // shows in amountOf only once its flag becomes 1.
                this.effects[i][1] += amount;
                return true;
            }
        }
        
        return false;
    }

    /**
     * Sets the active flag of every filled row
     * whose effect class is at least 2.
     *
     * @param   set
     *          Marking.
     *
     * @return  Whether there were any rows to set.
     */
    public final boolean setActive(boolean set)
    {
        int  i;
        int  o;
        
        // Set to 1 once any row matches.
        o = 0;

        for (i = 0; i < 10; i++)
        {
            // Rows of class 0 or 1 keep whatever flag they had, including the constructor's -1, so
            // setActive never moves them into amountOf or hasInactiveEffect.
            if (this.effects[i][0] >= 0 && GameTables.getEffectClass(this.effects[i][0]) >= 2)
            {
                this.effects[i][2] = set ? 1 : 0;
                o = 1;
            }
        }

        return o == 1;
    }

    /**
     * Returns whether there is at least one
     * filled row whose effect class is at least 1.
     */
    public final boolean hasBonusEffect()
    {
        int i;

        // The threshold is 1 here against 2 in setActive, so a class 1 row counts as a bonus
        // though setActive never switches it.
        for (i = 0; i < 10; i++)
            if (this.effects[i][0] >= 0 && GameTables.getEffectClass(this.effects[i][0]) >= 1)
                return true;

        return false;
    }

    /**
     * Returns whether there is at least one
     * filled row that is not active.
     */
    public final boolean hasInactiveEffect()
    {
        int i;

        // Only a flag of exactly 0 counts, so a filled row left at -1 is reported as neither
        // active nor inactive.
        for (i = 0; i < 10; i++)
            if (this.effects[i][0] >= 0 && this.effects[i][2] == 0)
                return true;

        return false;
    }

    /**
     * Returns whether this item goes in the
     * given equipment slot or not.
     *
     * @param   slot
     *          Slot number.
     */
    public final boolean fitsSlot(byte slot)
    {
        // Slots 3 and 4 do not follow type order: slot 3 takes types 20 to 24 and slot 4 takes
        // 15 to 19. Any other slot gives false.
        switch (slot)
        {
            case 0:
                if (0 <= this.type && this.type < 5)
                    return true;
                break;

            case 1:
                if (5 <= this.type && this.type < 10)
                    return true;
                break;

            case 2:
                if (10 <= this.type && this.type < 15)
                    return true;
                break;

            case 3:
                if (20 <= this.type && this.type < 25)
                    return true;
                break;

            case 4:
                if (15 <= this.type && this.type < 20)
                    return true;
                break;
        }

        // Reached for slots below 0 or above 4, and for any type outside the range its slot
        // accepts.
        return false;
    }

    /**
     * The category of this item, type / 5.
     */
    public final int category()
    {
	// Type 12 gives category 2. This agrees with fitsSlot only for slots 0 to 2.
	return this.type / 5;
    }
}
