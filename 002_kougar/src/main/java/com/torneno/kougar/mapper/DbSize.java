/*
 * Plain holder of a Double size and a Long count; GateWayInfo's toString prints only the size.
 */
package com.torneno.kougar.mapper;

public class DbSize
{
  private Double _sz;
  private Long _txn;


  public Double getSz()
  {
    return _sz;
  }

  public void setSz(Double sz_)
  {
    _sz = sz_;
  }

  public Long getTxn()
  {
    return _txn;
  }

  public void setTxn(Long txn_)
  {
    _txn = txn_;
  }
}
