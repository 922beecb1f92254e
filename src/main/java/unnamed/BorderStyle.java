package unnamed;

/**
 * One of a Layout's drawing parts. It holds nothing yet: no member of it is used anywhere.
 */
public class BorderStyle
{
}
