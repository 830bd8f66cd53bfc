/**
 * Stand-in for the third-party MSAFluidSolver2D Processing library, which no registry serves:
 * a small stable-fluids solver written from the sketch's own calls. The grid has nx by ny cells
 * stored row by row; positions and velocities are in fractions of the grid's width and height.
 */
public class MSAFluidSolver2D {

  public float[] r, g, b, u, v;
  public float[] rOld, gOld, bOld, uOld, vOld;

  private static final int SOLVER_ITERATIONS = 10;
  private int nx, ny;
  private boolean rgb = false;
  private float fade_speed = 0f;
  private float dt = 1f;
  private float visc = 0f;

  public MSAFluidSolver2D(int nx, int ny) {
    this.nx = nx;
    this.ny = ny;
    int n = nx * ny;
    r = new float[n];
    g = new float[n];
    b = new float[n];
    u = new float[n];
    v = new float[n];
    rOld = new float[n];
    gOld = new float[n];
    bOld = new float[n];
    uOld = new float[n];
    vOld = new float[n];
  }

  public MSAFluidSolver2D enableRGB(boolean rgb) {
    this.rgb = rgb;
    return this;
  }

  public MSAFluidSolver2D setFadeSpeed(float fade_speed) {
    this.fade_speed = fade_speed;
    return this;
  }

  public MSAFluidSolver2D setDeltaT(float dt) {
    this.dt = dt;
    return this;
  }

  public MSAFluidSolver2D setVisc(float visc) {
    this.visc = visc;
    return this;
  }

  public int getWidth() {
    return nx;
  }

  public int getHeight() {
    return ny;
  }

  public int getNumCells() {
    return nx * ny;
  }

  /**
   * x runs along a row and y across the rows, both in [0, 1]; outside that the nearest edge cell.
   */
  public int getIndexForNormalizedPosition(float x, float y) {
    return index((int)(x * nx), (int)(y * ny));
  }

  private int index(int i, int j) {
    i = Math.max(0, Math.min(nx - 1, i));
    j = Math.max(0, Math.min(ny - 1, j));
    return j * nx + i;
  }

  /**
   * One step: add the Old arrays in and clear them, diffuse and project the velocity, carry it
   * along itself, project again, then carry the dye along it and fade the dye.
   */
  public void update() {
    addAndClear(u, uOld);
    addAndClear(v, vOld);
    diffuse(u, visc);
    diffuse(v, visc);
    project();
    float[] u0 = u, v0 = v;
    u = advect(u0, u0, v0);
    v = advect(v0, u0, v0);
    project();

    float[][] dye = rgb ? new float[][] { r, g, b } : new float[][] { r };
    float[][] dye_old = { rOld, gOld, bOld };
    for (int c = 0; c < dye.length; c++) {
      addAndClear(dye[c], dye_old[c]);
      float[] carried = advect(dye[c], u, v);
      for (int i = 0; i < carried.length; i++) {
        dye[c][i] = carried[i] * (1f - fade_speed);
      }
    }
  }

  private void addAndClear(float[] f, float[] old) {
    for (int i = 0; i < f.length; i++) {
      f[i] += old[i];
      old[i] = 0f;
    }
  }

  /**
   * Implicit diffusion by Gauss-Seidel relaxation: f - rate * laplacian(f) = f before the step.
   */
  private void diffuse(float[] f, float rate) {
    float ax = dt * rate * nx * nx;
    float ay = dt * rate * ny * ny;
    float[] f0 = f.clone();
    for (int k = 0; k < SOLVER_ITERATIONS; k++) {
      for (int j = 0; j < ny; j++) {
        for (int i = 0; i < nx; i++) {
          float side = f[index(i - 1, j)] + f[index(i + 1, j)];
          float updown = f[index(i, j - 1)] + f[index(i, j + 1)];
          f[index(i, j)] = (f0[index(i, j)] + ax * side + ay * updown) / (1f + 2f * ax + 2f * ay);
        }
      }
    }
  }

  /**
   * Removes the divergence: solves laplacian(p) = div(u, v) and subtracts grad(p). Velocity
   * across the grid's edges is set to zero, so the edges act as walls.
   */
  private void project() {
    int n = nx * ny;
    float[] div = new float[n];
    float[] p = new float[n];
    float wx = nx * nx, wy = ny * ny;
    for (int j = 0; j < ny; j++) {
      for (int i = 0; i < nx; i++) {
        div[index(i, j)] = (u[index(i + 1, j)] - u[index(i - 1, j)]) * nx * 0.5f
                         + (v[index(i, j + 1)] - v[index(i, j - 1)]) * ny * 0.5f;
      }
    }
    for (int k = 0; k < SOLVER_ITERATIONS * 2; k++) {
      for (int j = 0; j < ny; j++) {
        for (int i = 0; i < nx; i++) {
          float side = p[index(i - 1, j)] + p[index(i + 1, j)];
          float updown = p[index(i, j - 1)] + p[index(i, j + 1)];
          p[index(i, j)] = (wx * side + wy * updown - div[index(i, j)]) / (2f * wx + 2f * wy);
        }
      }
    }
    for (int j = 0; j < ny; j++) {
      for (int i = 0; i < nx; i++) {
        int c = index(i, j);
        u[c] -= (p[index(i + 1, j)] - p[index(i - 1, j)]) * nx * 0.5f;
        v[c] -= (p[index(i, j + 1)] - p[index(i, j - 1)]) * ny * 0.5f;
        if (i == 0 || i == nx - 1) {
          u[c] = 0f;
        }
        if (j == 0 || j == ny - 1) {
          v[c] = 0f;
        }
      }
    }
  }

  /**
   * Semi-Lagrangian transport: each cell takes the value found one step back along (su, sv),
   * interpolated between the four nearest cells.
   */
  private float[] advect(float[] f, float[] su, float[] sv) {
    float[] out = new float[f.length];
    for (int j = 0; j < ny; j++) {
      for (int i = 0; i < nx; i++) {
        int c = index(i, j);
        float x = Math.max(0f, Math.min(nx - 1, i - dt * su[c] * nx));
        float y = Math.max(0f, Math.min(ny - 1, j - dt * sv[c] * ny));
        int i0 = (int)x, j0 = (int)y;
        float s = x - i0, t = y - j0;
        out[c] = (1f - s) * ((1f - t) * f[index(i0, j0)] + t * f[index(i0, j0 + 1)])
               + s * ((1f - t) * f[index(i0 + 1, j0)] + t * f[index(i0 + 1, j0 + 1)]);
      }
    }
    return out;
  }
}
