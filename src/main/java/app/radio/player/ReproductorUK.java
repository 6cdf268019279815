package app.radio.player;

/**
 * The player service of the UK flavour.
 */
public class ReproductorUK extends RadioPlayerService {
}
