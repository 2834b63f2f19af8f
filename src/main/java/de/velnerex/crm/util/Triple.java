package de.velnerex.crm.util;

import java.io.Serializable;

/**
 * Represents a serializable triple of generic objects.
 * 
 * @param <K>
 *            the first element type
 * @param <V>
 *            the second element type
 * @param <T>
 *            the third element type
 */
public class Triple<K extends Serializable, V extends Serializable, T extends Serializable>
		implements Serializable
{
	private static final long serialVersionUID = -2931436620958168096L;

	private final K first;
	private final V second;
	private final T third;

	public Triple(final K first, final V second, final T third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public K getFirst()
	{
		return first;
	}

	public V getSecond()
	{
		return second;
	}

	public T getThird()
	{
		return third;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if(this == obj)
		{
			return true;
		}

		if(obj == null || !this.getClass().isInstance(obj))
		{
			return false;
		}

		final Triple<K, V, T> other = getClass().cast(obj);
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second))
				&& (third == null ? other.third == null : third.equals(other.third));
	}

	@Override
	public int hashCode()
	{
		return (first == null ? 0 : first.hashCode()) * (second == null ? 0 : second.hashCode())
				+ (third == null ? 0 : third.hashCode());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return String in the form Triple [first][second][third]
	 */
	@Override
	public String toString()
	{
		return "Triple [" + first + "][" + second + "][" + third + "]";
	}
}
