package app.radio.player;

/**
 * The player service of the PE flavour.
 */
public class ReproductorPE extends RadioPlayerService {
}
