package app.radio.player;

/**
 * The player service of the IE flavour.
 */
public class ReproductorIE extends RadioPlayerService {
}
