/*
 * Two callbacks that receive a Member, one at its start and one at its end.
 */
package neat.loader;

public abstract interface MemberListener {

	public abstract void onMemberStart(Member member);

	public abstract void onMemberEnd(Member member);
}
