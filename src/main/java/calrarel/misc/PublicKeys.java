/*
 * Declares callbacks for key press, release and repeat, each given the key code.
 */
package calrarel.misc;

public abstract interface PublicKeys
{
	  public abstract void __keyPressed(int keyCode);

	  public abstract void __keyReleased(int keyCode);

	  public abstract void __keyRepeated(int keyCode);
}
