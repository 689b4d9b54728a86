package com.talrarex.PlusEFaktura.util;

/**
 * Jeden indeks szablonu: fraza poczatkowa i koncowa, a dla indeksu tabelarycznego zakres
 * kolumny (x od - do), liczba laczonych linii (0 - wykrywanie automatyczne) i eliminacja duplikatow.
 */
public class TagElement
{
	private String value;
	private String lastvalue;
	private boolean table;
	private float xStartPos;
	private float xStopPos;
	private int mergedLines;
	private boolean eliminateDuplication;

	public TagElement(String value, String lastvalue, boolean table, float xStartPos, float xStopPos, int mergedLines,
			boolean eliminateDuplication)
	{
		this.value = value == null ? "" : value;
		this.lastvalue = lastvalue == null ? "" : lastvalue;
		this.table = table;
		this.xStartPos = xStartPos;
		this.xStopPos = xStopPos;
		this.mergedLines = mergedLines;
		this.eliminateDuplication = eliminateDuplication;
	}

	public String getValue()
	{
		return value;
	}

	public String getLastvalue()
	{
		return lastvalue;
	}

	public boolean isTable()
	{
		return table;
	}

	public float getXStartPos()
	{
		return xStartPos;
	}

	public float getXStopPos()
	{
		return xStopPos;
	}

	public int getMergedLines()
	{
		return mergedLines;
	}

	public boolean isEliminateDuplication()
	{
		return eliminateDuplication;
	}
}
