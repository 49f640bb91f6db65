/**
 * Progress of a stage together with its item slots.
 */
public final class Item
{
    /**
     * Stage of this progress.
     */
    public int stage;

    public int index;

    /**
     * Item slots.
     *
     * <pre>
     * [n][0] = item constant (-1 if the slot
     *          is empty)
     * [n][1] = amount of the item
     * [n][2] = 1 -> used, 0 -> unused
     * </pre>
     */
    public int[][] slots = new int[10][3];

    /**
     * The used flag also starts at -1, which is neither 0 nor 1. Code that fills a slot must set
     * it before hasPending counts the slot.
     */
    public Item()
    {
        // mark all slots empty
        {
            int i1;
            int i2;

            for (i1 = 0; i1 < 10; i1++)
            {
                for (i2 = 0; i2 < 3; i2++)
                    this.slots[i1][i2] = -1;
            }
        }
    }

    /**
     * Gives 1 to 5 for a non-negative stage; stage 7 gives 3.
     */
    public final int pageNumber()
    {
        return this.stage % 5 + 1;
    }

    public final boolean isVisible(int index)
    {
        // Page 5 shows every index. Otherwise the lower bound is (page - 1) * 5, so page 3 starts
        // at 10.
        if (this.pageNumber() == 5)
            return true;
        else if ((this.pageNumber() - 1) * 5 <= index)
            return true;
        else
            return false;
    }

    public final int firstIndex()
    {
        // Page 3 gives 11; page 5 gives 0.
        if (this.pageNumber() == 5)
            return 0;
        else
            return (this.pageNumber() - 1) * 5 + 1;
    }

    public final String label()
    {
 	return new StringBuffer().append(GameTables.getItemName(stage)).append(GameTables.getRankName(index)).toString();
    }

    public final String name()
    {
        return GameTables.getItemDescription(this.stage);
    }
    
    public static String textOf(int i) 
    {
        return GameTables.effectNames[i];
    }
    
    /**
     * Amount of the specified item, counting
     * only used slots.
     */
    public final int amountOf(int item)
    {
        int i;

        // Returns the amount of the first matching used slot only, not a sum over slots.
        for (i = 0; i < 10; i++)
        {
            if (this.slots[i][0] >= 0 && this.slots[i][2] == 1)
                if (GameTables.getSecondary(this.slots[i][0]) == item)
                    return this.slots[i][1];
        }
        
        return 0;
    }

    public final boolean addAmount(int item, int amount)
    {
        int i;

        // Adds to the first filled slot holding the item, used or not. It never fills an empty
        // slot, so it returns false when no slot has the item.
        for (i = 0; i < 10; i++)
        {
            if (this.slots[i][0] >= 0 && GameTables.getSecondary(this.slots[i][0]) == item)
            {
                this.slots[i][1] += amount;
                return true;
            }
        }
        
        return false;
    }

    /**
     * Sets the used flag of every filled slot
     * whose level is at least 2.
     *
     * @param   set
     *          Marking.
     *
     * @return  Whether there were any slots to set.
     */
    public final boolean markAll(boolean set)
    {
        int  i;
        int  o;
        
        // Set to 1 once any slot matches.
        o = 0;

        for (i = 0; i < 10; i++)
        {
            if (this.slots[i][0] >= 0 && GameTables.getPrimary(this.slots[i][0]) >= 2)
            {
                this.slots[i][2] = set ? 1 : 0;
                o = 1;
            }
        }

        return o == 1;
    }

    /**
     * Returns whether there is at least one
     * filled slot whose level is at least 1.
     */
    public final boolean anyReached()
    {
        int i;

        for (i = 0; i < 10; i++)
            if (this.slots[i][0] >= 0 && GameTables.getPrimary(this.slots[i][0]) >= 1)
                return true;

        return false;
    }

    /**
     * Returns whether there is at least one
     * filled slot that has not yet been used.
     */
    public final boolean hasPending()
    {
        int i;

        for (i = 0; i < 10; i++)
            if (this.slots[i][0] >= 0 && this.slots[i][2] == 0)
                return true;

        return false;
    }

    /**
     * Returns whether this progress is in the
     * specified section or not.
     *
     * @param   section
     *          Section number.
     */
    public final boolean inSection(byte section)
    {
        // Sections 3 and 4 do not follow stage order: section 3 covers stages 20 to 24 and section
        // 4 covers 15 to 19. Any other section gives false.
        switch (section)
        {
            case 0:
                if (0 <= this.stage && this.stage < 5)
                    return true;
                break;

            case 1:
                if (5 <= this.stage && this.stage < 10)
                    return true;
                break;

            case 2:
                if (10 <= this.stage && this.stage < 15)
                    return true;
                break;

            case 3:
                if (20 <= this.stage && this.stage < 25)
                    return true;
                break;

            case 4:
                if (15 <= this.stage && this.stage < 20)
                    return true;
                break;
        }

        return false;
    }

    /**
     * The number of the chapter this progress
     * points to.
     */
    public final int chapter()
    {
	// Stage 12 gives chapter 2. This agrees with inSection only for sections 0 to 2.
	return this.stage / 5;
    }
}
