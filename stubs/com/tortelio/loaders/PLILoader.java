// Stand-in for the panorama viewer library: what PLView.load accepts.
package com.tortelio.loaders;

public interface PLILoader {
}
