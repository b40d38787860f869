// Stand-in seam (temporary): the wallet core's key work, until stubs.wallet.WalletCore is merged.
package stubs.vault;

import com.selvino.wallet.WalletException;

import java.util.TreeMap;

final class Keys {
    private final TreeMap<Integer, String> accts = new TreeMap<>();
    private int token = 0x12;

    static Keys fromEntropy(byte[] entropy) { return new Keys(); }
    int genAcct(int y, int meta) { int id = accts.isEmpty() ? 0 : accts.lastKey() + 1; accts.put(id, "0".repeat(80) + String.format("%08X", id)); return id; }
    String getAcct(int id) throws WalletException { return "addr" + acct(id); }
    String getPubKeyFull(int id) throws WalletException { return "04" + acct(id) + acct(id).substring(40, 88) + "0".repeat(40); }
    int getAcctToken(int id) { return token; }
    boolean addConstraint(int x, int y) { return true; }
    boolean removeConstraint(int y) { return true; }
    String exportAccount(int id) throws WalletException { return acct(id); }
    boolean importAccount(int id, String exported, int meta) { accts.put(id, exported); return true; }
    boolean setToken(int t) { token = t; return true; }
    int getToken() { return token; }
    boolean loadTransaction(String meta, String data) { return true; }
    boolean resetTransaction() { return true; }
    String signTransaction(int id) throws WalletException { if (token == 0x12) throw new WalletException("Insufficient funds"); return "f86b" + acct(id); }
    private String acct(int id) throws WalletException { String a = accts.get(id); if (a == null) throw new WalletException("No account"); return a; }
}
