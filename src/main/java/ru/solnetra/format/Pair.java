/*
 * Holds two values of independent types, set once in the constructor and afterwards only read
 * through the two getters.
 */
package ru.solnetra.format;

public class Pair<A, B> {

	private A first;
	private B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

}
