package tmax.webt;

/** Stand-in: TmaxSoft WebT can't be had here. */
public class WebtRemoteService {
    public WebtBuffer tpcall(String service, WebtBuffer input, WebtAttribute attribute) {
        return input;
    }
}
