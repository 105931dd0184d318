package unnamed;

import org.calridor.shop.ShopGlobals;

/**
 * Representa um menu.
 */
public final class Menu
{
    /**
     * Lista
     */
    private Node list;
    /**
     * A barra do cursor em si
     */
    private Node cursor;
    /**
     * Children are added in this order: description, one text per item, then the cursor.
     */
    private Node description;
    private short[] yOffsets;
    private int selected, itemCount;
    private boolean needsRedraw, wrap;

    /**
     * Constrói um menu a partir das opções de texto para cada item.
     *
     * @param text              texto do menu
     * @param usedMetrics       métricas para usar
     * @param textWidthsBytes   larguras das linhas do texto, em bytes
     * @param textWidth         largura por linha
     * @param xTextOffset       offset X dos itens de menu
     * @param yTextSpacing      espaçamento vertical dos itens de menu
     * @param itemXs            posições X dos itens
     * @param itemYs            posições Y dos itens
     * @param width             largura do menu em si
     * @param height            altura do menu
     * @param cursorTextOffsetX largura da barra do cursor
     * @param wrap              se a lista deve ser desligada ao confirmar ou cancelar
     */
    public Menu(String[] text, TextMetrics usedMetrics, byte[] textWidthsBytes, int textWidth,
                short xTextOffset, short yTextSpacing, short[] itemXs, short[] itemYs, short width,
                short height, short cursorTextOffsetX, boolean wrap)
    {
        this.list = new MenuPanel(width, height);
        this.itemCount = text.length;
        this.wrap = wrap;
        // Keeps the caller's array, which needs an entry for each item, as itemXs does.
        this.yOffsets = itemYs;

        this.description = new EmptyWidget();
        this.list.addChild(this.description);

        for (int i = 0; i != this.itemCount; ++i)
        {
            final WrappedText itemText = new WrappedText();
            itemText.configure(usedMetrics, text[i], textWidthsBytes, textWidth, xTextOffset, yTextSpacing, false);
            itemText.setOffset(itemXs[i], itemYs[i]);

            this.list.addChild(itemText);
        }

        this.cursor = new CursorBar(cursorTextOffsetX, 0);
        this.list.addChild(this.cursor);
        this.needsRedraw = true;
    }

    /**
     * Altera a opção atualmente selecionada no menu.
     *
     * @param selected opção a ser selecionada
     */
    public final void setSelected(int selected)
    {
        // Not range-checked. The value must lie in 0 to itemCount-1, because update indexes
        // yOffsets with it.
        this.selected = selected;
        this.needsRedraw = true;
    }

    /**
     * Atualiza o menu, verificando se o usuário mudou sua seleção ou confirmou/cancelou.
     *
     * @return índice do item escolhido pelo usuário, -2 se o usuário cancelara, -1 se nenhum
     * fora apertado.
     */
    public final int update()
    {
        // Only the first pressed key in the order up, down, confirm, cancel is handled each
        // update.
        int t;
        // cima
        if (ShopGlobals.inputState.isPressed(1))
        {
            // Moving up from the first item wraps to the last, and moving down from the last wraps
            // to the first.
            if ((--this.selected) == -1) this.selected = this.itemCount - 1;

            this.needsRedraw = true;
            t = -1;
        }
        // baixo
        else if (ShopGlobals.inputState.isPressed(4))
        {
            if ((++this.selected) == this.itemCount) this.selected = 0;

            this.needsRedraw = true;
            t = -1;
        }
        // confirmar
        else if (ShopGlobals.inputState.isPressed(16))
        {
            // With wrap set, the list is removed from its parent before the choice is returned.
            if (this.wrap) this.list.unlink();
            return this.selected;
        }
        // cancelar
        else if (ShopGlobals.inputState.isPressed(64))
        {
            if (this.wrap) this.list.unlink();
            return -2;
        }
        else
        {
            t = -1;
        }

        if (this.needsRedraw)
        {
            // The shift applies after the subtraction, which centres the bar. For example, a list
            // 120 wide and a cursor 96 wide give x 12. The bar sits 2 pixels below the item's Y.
            this.cursor.setOffset((short) (this.list.getWidth() - this.cursor.getWidth() >> 1),
                (short) (this.yOffsets[this.selected] + 2));
        }

        return t;
    }

    public final Node getList()
    {
        return this.list;
    }

    public final Node getDescription()
    {
        return this.description;
    }
}
