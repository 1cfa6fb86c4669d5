/**
 * Module descriptor exporting the processing modules package and declaring the API, model and
 * numeric libraries it needs.
 */
module pfm300.proc.modules {
    requires transitive pfm300.proc.api;
    requires transitive pfm300.proc.model;

    requires comtrade;
    requires JTransforms;
    requires commons.math3;
    requires jdk.compiler;

    exports com.priririo.pfm.proc.module;
}
