package app.radio.player;

/**
 * The player service of the VE flavour.
 */
public class ReproductorVE extends RadioPlayerService {
}
