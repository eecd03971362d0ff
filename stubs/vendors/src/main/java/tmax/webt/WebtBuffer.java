package tmax.webt;

/** Stand-in: TmaxSoft WebT can't be had here. */
public class WebtBuffer {
}
