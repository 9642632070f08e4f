/*
 * Holds one HTTP result, the response body text and its status code, both fixed at construction.
 */
package nl.selretra.ovnl;

class ApiResponse {
  private String body;
  private Integer statusCode;

  ApiResponse(String body, Integer statusCode) {
    this.body = body;
    this.statusCode = statusCode;
  }

  public Integer getStatusCode() {
    return statusCode;
  }

  public String getBody() {
    return body;
  }
}
