package com.dorlatec.gcs.mbs.mpay.lib;

import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.io.Serializable;

/**
 * Serializable holder pairing a primary and an optional secondary MiriTable with a position and
 * login and install flags. Serializing it succeeds only if the MiriTable instances it holds are
 * serializable as well.
 */
public class MiriObject implements Serializable {
    private MiriTable primaryMiriProduct;
    private MiriTable secondaryMiriProduct;
    private Integer position;
    private boolean secondaryMiriIDExists;
    private boolean login;
    private boolean productInstalled;

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // A missing product prints as an empty string, and a null position prints as "null".
        stringBuilder.append("primaryMiriProduct")
                .append(" => ")
                .append((primaryMiriProduct!=null)?primaryMiriProduct.getProduct():"")
                .append("\n")
                .append("secondaryMiriProduct")
                .append(" => ")
                .append((secondaryMiriProduct!=null)?secondaryMiriProduct.getProduct():"")
                .append("\n")
                .append("Position")
                .append(" => ")
                .append(position)
                .append("\n");
        return stringBuilder.toString();
    }

    /**
     * The int is boxed into the Integer field. setPosition can later store null.
     */
    public MiriObject(int position) {
        this.position = position;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public MiriTable getPrimaryMiriProduct() {
        return primaryMiriProduct;
    }

    public void setPrimaryMiriProduct(MiriTable primaryMiriProduct) {
        this.primaryMiriProduct = primaryMiriProduct;
    }

    public MiriTable getSecondaryMiriProduct() {
        return secondaryMiriProduct;
    }

    public void setSecondaryMiriProduct(MiriTable secondaryMiriProduct) {
        this.secondaryMiriProduct = secondaryMiriProduct;
        // The flag turns true on every call, even when null is passed. Only
        // setSecondaryMiriIDExists(false) clears it.
        secondaryMiriIDExists = true;
    }

    public boolean isSecondaryMiriIDExists() {
        return secondaryMiriIDExists;
    }

    public void setSecondaryMiriIDExists(boolean secondaryMiriIDExists) {
        this.secondaryMiriIDExists = secondaryMiriIDExists;
    }

    public boolean isProductInstalled() {
        return productInstalled;
    }

    public void setProductInstalled(boolean productInstalled) {
        this.productInstalled = productInstalled;
    }
}
